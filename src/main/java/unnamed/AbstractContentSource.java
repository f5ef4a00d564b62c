package unnamed;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A content source that writes its stream in its transfer encoding.
 */

public abstract class AbstractContentSource implements ContentSource {

    protected String encoding;

    /**
     * Writes this body to the supplied stream.
     * @param out a stream to write to.
     */
    @Override
    public void writeTo(final OutputStream out) {
        try {
            final InputStream is = openStream();
            try {
                OutputStream r = out;
                boolean encode;
                // Base64 and the other recognised encodings wrap the caller's stream in an
                // encoder; otherwise the content is copied through as is.
                if (ContentEncodings.isBase64(encoding)) {
                    r = new Base64OutputStream(out);
                    encode = true;
                } else if (ContentEncodings.isOtherEncoding(encoding)) {
                    r = new EncodingOutputStream(out, false);
                    encode = true;
                } else {
                    r = out;
                    encode = false;
                }
                try {
                    IOUtils.copy(is, r);
                } finally {
                    // Only a wrapper created here is closed, so the encoder flushes its remaining
                    // output; in the plain case the caller's stream stays open.
                    if (encode) {
                        r.close();
                    }
                }
            } finally {
                // The input is closed even when the copy or the encoder close fails.
                is.close();
            }
        } catch (Throwable thrown) {
            // Rethrows checked I/O failures without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Set the transfer encoding for this body.
     * @param encoding a <code>String</code> value.
     */
    @Override
    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    /**
     * Opens the stream of this body's content.
     * @return a stream.
     */
    @Override
    public abstract InputStream openStream();

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable, checked or not, is rethrown
        // unchanged; this never returns, and the caller's throw only lets the compiler see the
        // branch end.
        throw (T) thrown;
    }
}
