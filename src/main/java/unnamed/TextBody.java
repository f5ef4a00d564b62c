package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A body held in memory: text written as UTF-8, or the decoded bytes of a fetched part.
 */
public class TextBody extends AbstractContentSource {

    private final byte[] bytes;

    public TextBody(String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    TextBody(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public InputStream openStream() {
        return new ByteArrayInputStream(bytes);
    }
}
