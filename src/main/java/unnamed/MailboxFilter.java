/*
 * Thirteen mailbox filter constants without fields; ordinal values follow declaration order.
 */
package unnamed;

public enum MailboxFilter {
	ALL,
	NON_FILTERED,
    FAVOURITES,
    IN_ADDRESS_BOOK,
    NOT_IN_ADDRESS_BOOK,
    DRAFT,
    UNREAD,
    FLAGGED,
    UNREPLIED,
    ATTACHMENT,
    ARCHIVED,
    MUTED,
    BLOCKED
}
