package unnamed;

/**
 * Recipient headers of a message.
 */
public enum RecipientType {
    TO, CC, BCC
}
