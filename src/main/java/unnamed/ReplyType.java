/*
 * How a composed message relates to its parent message.
 */
package unnamed;

public enum ReplyType {
	Reply,
	ReplyAll,
	Forward
}
