/*
 * Keeps headers in Jakarta Mail InternetHeaders beside a ContentSource body, and keeps the two in
 * step. Attaching a multipart writes its Content-Type, and a Content-Transfer-Encoding header is
 * passed to the body whichever of the two is set first. writeTo emits the headers, a blank line
 * and the body, and MimeMultipart calls it for each child.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import jakarta.mail.internet.InternetHeaders;

/**
 * A MIME part: headers plus a body. The header X-Android-Attachment-StoreData holds the IMAP
 * part number that RemoteFolder.fetchPart loads the body by.
 */
public class MimePart implements RemotePart {

    static final String STORE_DATA = "X-Android-Attachment-StoreData";

    InternetHeaders headers = new InternetHeaders();
    ContentSource body;
    /**
     * Size is 0 unless MimeMessage.load sets it from the loaded body bytes.
     */
    int size;

    public MimePart() {
    }

    public MimePart(ContentSource body) {
        setBody(body);
    }

    /**
     * A text part, written as UTF-8 in quoted-printable.
     */
    public MimePart(ContentSource body, String mimeType) {
        // The headers are set before the body, so setBody passes quoted-printable on to it.
        setHeader("Content-Type", mimeType + "; charset=utf-8");
        setHeader("Content-Transfer-Encoding", "quoted-printable");
        setBody(body);
    }

    public MimePart(MimeMultipart multipart) {
        setBody(multipart);
    }

    void setBody(ContentSource body) {
        this.body = body;
        // A multipart body sets Content-Type itself. Any other body receives the transfer encoding
        // already in the headers.
        if (body instanceof MimeMultipart) {
            setHeader("Content-Type", ((MimeMultipart) body).getContentType());
        } else if (body != null && getHeader("Content-Transfer-Encoding") != null) {
            body.setEncoding(getHeader("Content-Transfer-Encoding"));
        }
    }

    /**
     * Sets a header; a Content-Transfer-Encoding also sets how the body is written.
     */
    public void setHeader(String name, String value) {
        headers.setHeader(name, value);
        // When the body is attached after this header, setBody applies the encoding instead.
        if (body != null && "Content-Transfer-Encoding".equalsIgnoreCase(name)) {
            body.setEncoding(value);
        }
    }

    /**
     * Sets a header given as one "Name: value" line.
     */
    public void setHeaderLine(String line) {
        // The line is split at its first colon, so "X-A: b:c" gives name "X-A" and value "b:c". A
        // line with no colon makes substring(0, -1) throw.
        int colon = line.indexOf(':');
        setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    public void addHeader(String name, String value) {
        // Unlike setHeader, this keeps any earlier values of the same name.
        headers.addHeader(name, value);
    }

    String getHeader(String name) {
        String[] values = headers.getHeader(name);
        // Only the first value is used, unfolded and trimmed. A missing header gives null.
        return values == null ? null : MimeTypes.unfold(values[0]).trim();
    }

    @Override
    public ContentSource getBody() {
        return body;
    }

    @Override
    public String[] getHeaderValues(String name) {
        return headers.getHeader(name);
    }

    @Override
    public String getDisposition() {
        return getHeader("Content-Disposition");
    }

    @Override
    public String getContentTypeHeader() {
        String type = getHeader("Content-Type");
        // A part without Content-Type is treated as text/plain, which is the MIME default.
        return type == null ? "text/plain" : type;
    }

    @Override
    public String getContentId() {
        return getHeader("Content-ID");
    }

    @Override
    public String getMimeType() {
        // Parameters are dropped and the type is lowercased, so "Text/HTML; charset=utf-8" gives
        // "text/html".
        return MimeTypes.getParam(getContentTypeHeader(), null).toLowerCase(Locale.US);
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * Writes the headers, a blank line and the body in its transfer encoding.
     */
    public void writeTo(OutputStream out) throws IOException {
        // Header lines are written as stored, each followed by CRLF.
        for (String line : Collections.list((Enumeration<String>) headers.getAllHeaderLines())) {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        if (body != null) {
            body.writeTo(out);
        }
    }
}
