package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The body of a message or part: its decoded content, written in its transfer encoding.
 */
public interface ContentSource {

    InputStream openStream() throws IOException;

    void writeTo(OutputStream out) throws IOException;

    void setEncoding(String encoding);
}
