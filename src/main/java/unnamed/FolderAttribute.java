package unnamed;

/**
 * Attributes of a server folder.
 */
public enum FolderAttribute {
    HOLDS_MESSAGES
}
