package unnamed;

/**
 * One header line of a stored message, in the header table.
 */
public class Header extends Entity {

    private long messageId;
    private String label;
    private String value;

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
