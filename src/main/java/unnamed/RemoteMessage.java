package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import jakarta.mail.Header;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeUtility;

/**
 * A message of a server folder (or one being sent): its UID, flags, internal date and size, and
 * the fields read from its headers.
 */
public abstract class RemoteMessage extends MimePart {

    private static final Pattern QUOTED_LINE = Pattern.compile("(?m)^>.*$");
    private static final Pattern SIGNATURE = Pattern.compile("(?s)(^|\n)-- ?\r?\n.*");
    private static final int PREVIEW_LENGTH = 200;

    String uid;
    final Set<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);
    Date internalDate;
    /** the server's message while its folder is open, and the opening it belongs to */
    jakarta.mail.Message source;
    int opening;

    public String getUid() {
        return uid;
    }

    public String getMessageId() {
        return getHeader("Message-ID");
    }

    /**
     * @return the header names in message order, as written
     */
    public Set<String> getHeaderNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Header h : Collections.list((Enumeration<Header>) headers.getAllHeaders())) {
            names.add(h.getName());
        }
        return names;
    }

    public String[] getReferences() {
        return getHeaderValues("References");
    }

    public String getSubject() {
        String subject = getHeader("Subject");
        try {
            return subject == null ? null : MimeUtility.decodeText(subject);
        } catch (IOException e) {
            return subject;
        }
    }

    public void removeHeader(String name) {
        headers.removeHeader(name);
    }

    public EmailAddress[] getFrom() {
        return EmailAddress.parse(getHeader("From"));
    }

    public EmailAddress[] getReplyTo() {
        return EmailAddress.parse(getHeader("Reply-To"));
    }

    public EmailAddress[] getRecipients(RecipientType type) throws RemoteStoreException {
        return EmailAddress.parse(getHeader(type == RecipientType.TO ? "To" : type == RecipientType.CC ? "Cc" : "Bcc"));
    }

    public Date getSentDate() {
        String date = getHeader("Date");
        try {
            return date == null ? null : new MailDateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public Date getInternalDate() {
        return internalDate;
    }

    public MessageFlag[] getFlags() {
        return flags.toArray(new MessageFlag[0]);
    }

    public boolean hasFlag(MessageFlag flag) {
        return flags.contains(flag);
    }

    /**
     * Builds the list preview of a message text: quoted lines, the signature and, when given,
     * everything from the trim text (the account's lower-cased signature) on are left out, and
     * white space is collapsed.
     * @return at most 200 characters, or null for null text
     */
    public static String buildPreview(String text, String trim) {
        if (text == null) {
            return null;
        }
        if (!TextUtils.isEmpty(trim)) {
            int index = text.toLowerCase().indexOf(trim);
            if (index >= 0) {
                text = text.substring(0, index);
            }
        }
        text = SIGNATURE.matcher(QUOTED_LINE.matcher(text).replaceAll("")).replaceFirst("");
        text = text.replaceAll("\\s+", " ").trim();
        return text.length() > PREVIEW_LENGTH ? text.substring(0, PREVIEW_LENGTH) : text;
    }
}
