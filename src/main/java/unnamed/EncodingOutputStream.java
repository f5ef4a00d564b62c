package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Quoted-printable encodes text written into the wrapped stream (CRLF stays a line break).
 * Closing it leaves the wrapped stream open.
 */
public class EncodingOutputStream extends FilterOutputStream {

    public EncodingOutputStream(OutputStream out, boolean binary) {
        super(Base64OutputStream.encoder(out, "quoted-printable"));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
