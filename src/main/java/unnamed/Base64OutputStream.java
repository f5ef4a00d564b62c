package unnamed;

import org.apache.commons.io.output.CloseShieldOutputStream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeUtility;

/**
 * Base64-encodes what is written into the wrapped stream, in 76-character lines. Closing it writes
 * the last bytes and leaves the wrapped stream open.
 */
public class Base64OutputStream extends FilterOutputStream {

    public Base64OutputStream(OutputStream out) {
        super(encoder(out, "base64"));
    }

    static OutputStream encoder(OutputStream out, String encoding) {
        try {
            return MimeUtility.encode(CloseShieldOutputStream.wrap(out), encoding);
        } catch (MessagingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
