/*
 * Holds an ordered list of MimePart children and writes them between boundary delimiters. The
 * Content-Type it reports is what MimePart.setBody copies into the enclosing part's header.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart body: its parts, written between boundary lines.
 */
public class MimeMultipart implements ContentSource {

    /**
     * MimePart.setBody copies the Content-Type when the multipart is attached, so change the
     * subtype before that.
     */
    private String subType = "mixed";
    private final String boundary;
    private final List<MimePart> parts = new ArrayList<>();

    public MimeMultipart() {
        // A random UUID with its dashes removed gives 32 hex digits, which makes a clash with body
        // text unlikely.
        this("----=_Part_" + UUID.randomUUID().toString().replace("-", ""));
    }

    MimeMultipart(String boundary) {
        this.boundary = boundary;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void addBodyPart(MimePart part) {
        parts.add(part);
    }

    List<MimePart> getParts() {
        return parts;
    }

    String getContentType() {
        // The boundary is quoted because "=" is not allowed in an unquoted MIME parameter value.
        return "multipart/" + subType + "; boundary=\"" + boundary + "\"";
    }

    @Override
    public InputStream openStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Each part is framed as "--boundary", CRLF, then the part, then CRLF.
        for (MimePart part : parts) {
            out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
            part.writeTo(out);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        // An empty list writes only this closing delimiter.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Multipart bodies are not transfer-encoded themselves.
     */
    @Override
    public void setEncoding(String encoding) {
    }
}
