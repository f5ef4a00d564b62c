package unnamed;

/**
 * Flags of a message, stored by name in the message table's flag list and pushed to the server.
 */
public enum MessageFlag {
    SEEN, ANSWERED, FLAGGED, FORWARDED, DELETED, DRAFT, X_DOWNLOADED_PARTIAL, X_DOWNLOADED_FULL
}
