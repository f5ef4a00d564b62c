/*
 * Row linking one address of a given header kind to a message, account and folder, with the
 * message date.
 */
package unnamed;

public class MessageRecipient extends Entity {
	private long accountId;
	private long folderId;
	private long messageId;
	
	private AddressType type;
	private String address;
	private long date;
	private boolean directMessage;
	
	public MessageRecipient() {
		
	}
	
	/**
	 * Stores each argument unchanged; directMessage is taken as given, not derived from type.
	 */
	public MessageRecipient(long accountId,	long folderId, long messageId, AddressType type,
			String address, long date, boolean directMessage) {
		super();
		this.accountId = accountId;
		this.folderId = folderId;
		this.messageId = messageId;
		this.type = type;
		this.address = address;
		this.date = date;
		this.directMessage = directMessage;
	}
	
	public long getMessageId() {
		return messageId;
	}
}
