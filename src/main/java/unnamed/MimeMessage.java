/*
 * Builds an outgoing message by setting headers and a body, then serializes it with writeTo to get
 * its size, a byte array or a stream. The public constructor adds MIME-Version, while the package
 * constructor only records a server UID. load goes the other way: it copies a parsed Jakarta Mail
 * part tree into MimePart and MimeMultipart objects recursively, and tags each leaf with its IMAP
 * section number.
 */
package unnamed;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeUtility;

/**
 * A MIME message: built here to be sent, appended or saved, or loaded from the server.
 */
public class MimeMessage extends RemoteMessage implements ContentSource {

    public MimeMessage() {
        setHeader("MIME-Version", "1.0");
    }

    /**
     * PushConnection builds messages this way from a UID alone, so no MIME-Version or other header
     * is set.
     */
    MimeMessage(String uid) {
        this.uid = uid;
    }

    public void setSentDate(Date date) {
        // MailDateFormat writes the RFC 822 date form used in mail headers.
        setHeader("Date", new MailDateFormat().format(date));
    }

    public void setFrom(EmailAddress from) {
        setHeader("From", from.toInternetAddress().toString());
    }

    public void setRecipients(RecipientType type, EmailAddress[] addresses) {
        // Any type other than TO or CC, including null, is written as Bcc.
        setAddresses(type == RecipientType.TO ? "To" : type == RecipientType.CC ? "Cc" : "Bcc", addresses);
    }

    public void setReplyTo(EmailAddress[] addresses) {
        setAddresses("Reply-To", addresses);
    }

    private void setAddresses(String name, EmailAddress[] addresses) {
        // An empty or null list removes the header, so a list set earlier does not stay behind.
        if (addresses == null || addresses.length == 0) {
            removeHeader(name);
            return;
        }
        InternetAddress[] list = new InternetAddress[addresses.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = addresses[i].toInternetAddress();
        }
        // The second argument is the column already used by the header name plus ": ", so the
        // library folds the address list at the right place; for "Cc" that is 4.
        setHeader(name, InternetAddress.toString(list, name.length() + 2));
    }

    public void setSubject(String subject) {
        try {
            // encodeText picks Q or B encoding only when the text needs it, and 9 is the length of
            // "Subject: ", so folding starts after the header name.
            setHeader("Subject", MimeUtility.fold(9, MimeUtility.encodeText(subject, "UTF-8", null)));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param messageId the parent's id, with or without angle brackets
     */
    public void setInReplyTo(String messageId) {
        setHeader("In-Reply-To", bracketed(messageId));
    }

    /**
     * @param references message ids separated by spaces, with or without angle brackets
     */
    public void setReferences(String references) {
        StringBuilder sb = new StringBuilder();
        // Any run of whitespace separates ids, so "a@x  <b@y>" becomes "<a@x> <b@y>".
        for (String id : references.trim().split("\\s+")) {
            sb.append(sb.length() == 0 ? "" : " ").append(bracketed(id));
        }
        // 12 is the length of "References: ".
        setHeader("References", MimeUtility.fold(12, sb.toString()));
    }

    public void setMessageId(String messageId) {
        setHeader("Message-ID", bracketed(messageId));
    }

    private static String bracketed(String id) {
        // Only the first character is checked, so an id that starts with "<" is used as it is.
        return id.startsWith("<") ? id : "<" + id + ">";
    }

    public void setFlags(MessageFlag[] flags, boolean set) {
        if (set) {
            // The whole array is added to or removed from the inherited flag collection in one
            // step.
            this.flags.addAll(Arrays.asList(flags));
        } else {
            this.flags.removeAll(Arrays.asList(flags));
        }
    }

    public void setContent(MimeMultipart multipart) {
        setBody(multipart);
    }

    /**
     * @return the size on the server, or for a message built here its written length
     */
    @Override
    public int getSize() {
        // A loaded message keeps its server size. A message built here has size 0, so its length
        // is measured by writing it out, for example 1534 bytes.
        if (size > 0 || body == null) {
            return size;
        }
        // The bytes go to a null sink and are only counted. Nothing is cached, so each call writes
        // the message again, and an IOException reports 0.
        try (CountingOutputStream out = new CountingOutputStream(NullOutputStream.INSTANCE)) {
            writeTo(out);
            return out.getCount();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public InputStream openStream() throws IOException {
        // The whole message is serialized into memory on each call.
        return new ByteArrayInputStream(toBytes());
    }

    byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return out.toByteArray();
    }

    /**
     * A message is written as it is.
     */
    @Override
    public void setEncoding(String encoding) {
    }

    /**
     * Copies a parsed part into a part of this model, numbering the parts as IMAP does.
     * @param section the IMAP part number of src, or null for a whole message
     */
    static void load(Part src, MimePart dst, String section) throws MessagingException, IOException {
        // Any headers dst already had are replaced by those of src.
        dst.headers = new InternetHeaders();
        for (Header h : Collections.list((Enumeration<Header>) src.getAllHeaders())) {
            dst.headers.addHeader(h.getName(), h.getValue());
        }
        // With a null section the children are numbered "1", "2" and so on. With section "2" they
        // are "2.1", "2.2", matching IMAP part numbers.
        String prefix = section == null ? "" : section + ".";
        if (src.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) src.getContent();
            // The boundary is taken from the part's own Content-Type, so rewriting the part keeps
            // its original delimiter.
            MimeMultipart target = new MimeMultipart(MimeTypes.getParam(dst.getContentTypeHeader(), "boundary"));
            for (int i = 0; i < multipart.getCount(); i++) {
                MimePart child = new MimePart();
                load(multipart.getBodyPart(i), child, prefix + (i + 1));
                target.addBodyPart(child);
            }
            dst.body = target;
        } else {
            // The whole body is read into memory, and its length becomes the part's size.
            byte[] bytes = IOUtils.toByteArray(src.getInputStream());
            dst.body = new TextBody(bytes);
            // The transfer encoding is taken from the header, which is null when the header is
            // absent.
            dst.body.setEncoding(dst.getHeader("Content-Transfer-Encoding"));
            dst.size = bytes.length;
            // A single-part message gets "1", because IMAP numbers the body of a non-multipart
            // message as part 1.
            dst.headers.setHeader(STORE_DATA, section == null ? "1" : section);
        }
    }
}
