package unnamed;

import java.util.List;

/**
 * The readable text of a message and its attachment parts.
 */
public class BodyParts {
    public String plainText;
    public String htmlText;
    public List<RemotePart> attachments;
}
