/*
 * Kinds of address header a stored recipient row is filed under.
 */
package unnamed;

public enum AddressType {
	From,
	To,
	Cc,
	Bcc,
	ReplyTo
}
