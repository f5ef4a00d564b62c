package unnamed;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParameterList;

/**
 * Reads the MIME structure of messages: header parameters, text and attachment parts.
 */
public class MimeTypes {

    /**
     * @return the value of the named parameter of a header such as Content-Type, decoded; with a
     * null name, the header's main value (before the first ';'); null when absent
     */
    public static String getParam(String header, String name) {
        if (header == null) {
            return null;
        }
        header = unfold(header);
        int semi = header.indexOf(';');
        if (name == null) {
            return (semi < 0 ? header : header.substring(0, semi)).trim();
        }
        if (semi < 0) {
            return null;
        }
        try {
            String value = new ParameterList(header.substring(semi)).get(name.toLowerCase(Locale.US));
            return value == null || !value.contains("=?") ? value : MimeUtility.decodeText(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the Content-Disposition unfolded and decoded
     */
    public static String getDispositionValue(String disposition) {
        if (disposition == null) {
            return null;
        }
        try {
            return MimeUtility.decodeText(unfold(disposition));
        } catch (IOException e) {
            return unfold(disposition);
        }
    }

    static String unfold(String header) {
        return header.replaceAll("\r?\n", "");
    }

    /**
     * @return the transfer-encoding header line an attachment of this type is written with
     */
    public static String buildContentTypeHeader(String contentType) {
        boolean message = contentType != null && contentType.toLowerCase(Locale.US).startsWith("message/");
        return "Content-Transfer-Encoding: " + (message ? "8bit" : "base64");
    }

    public static String getMimeTypeForFileName(String fileName) {
        String type = fileName == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * As parseSimpleBody, for mail from others: a mail with text only also gets it as HTML
     * (escaped, line breaks as &lt;br /&gt;), which quotes and the message view use.
     */
    public static BodyParts parseBody(Context context, RemoteMessage message) throws RemoteStoreException {
        BodyParts parts = parseSimpleBody(message);
        if (parts.htmlText == null && parts.plainText != null) {
            parts.htmlText = EmailStyle.escape(parts.plainText).replaceAll("\r?\n", "<br />");
        }
        return parts;
    }

    /**
     * Collects the text of the inline text/plain and text/html parts (each kind joined in order)
     * and lists the other leaf parts as attachments.
     */
    public static BodyParts parseSimpleBody(RemoteMessage message) throws RemoteStoreException {
        BodyParts result = new BodyParts();
        List<RemotePart> text = new ArrayList<>();
        result.attachments = new ArrayList<>();
        collect(message, text, result.attachments);
        for (RemotePart part : text) {
            String content = readText(part);
            if ("text/html".equals(part.getMimeType())) {
                result.htmlText = result.htmlText == null ? content : result.htmlText + content;
            } else {
                result.plainText = result.plainText == null ? content : result.plainText + "\n" + content;
            }
        }
        return result;
    }

    /**
     * @return the inline text parts, which are fetched with a message
     */
    public static List<RemotePart> getBodyParts(RemoteMessage message) throws RemoteStoreException {
        List<RemotePart> text = new ArrayList<>();
        collect(message, text, new ArrayList<RemotePart>());
        return text;
    }

    public static List<RemotePart> getAttachmentParts(RemoteMessage message) throws RemoteStoreException {
        List<RemotePart> attachments = new ArrayList<>();
        collect(message, new ArrayList<RemotePart>(), attachments);
        return attachments;
    }

    private static void collect(RemotePart part, List<RemotePart> text, List<RemotePart> attachments)
            throws RemoteStoreException {
        ContentSource body = part.getBody();
        if (body instanceof MimeMultipart) {
            for (MimePart child : ((MimeMultipart) body).getParts()) {
                collect(child, text, attachments);
            }
        } else if (part instanceof RemoteMessage && body == null) {
            // structure not known yet: nothing to list
        } else {
            String type = part.getMimeType();
            String disposition = part.getDisposition();
            boolean attachment = disposition != null && getParam(disposition, null).equalsIgnoreCase("attachment");
            if (!attachment && (type.equals("text/plain") || type.equals("text/html"))) {
                text.add(part);
            } else {
                attachments.add(part);
            }
        }
    }

    private static String readText(RemotePart part) throws RemoteStoreException {
        if (part.getBody() == null) {
            return "";
        }
        Charset charset = StandardCharsets.UTF_8;
        try {
            String name = getParam(part.getContentTypeHeader(), "charset");
            if (name != null) {
                charset = Charset.forName(MimeUtility.javaCharset(name));
            }
        } catch (RuntimeException e) {
            // unknown charset: read as UTF-8
        }
        try (InputStream in = part.getBody().openStream()) {
            return IOUtils.toString(in, charset);
        } catch (IOException e) {
            throw new RemoteStoreException("Cannot read message text", e);
        }
    }
}
