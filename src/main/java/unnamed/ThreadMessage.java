/*
 * Record tying a remote message id to a local thread within an account, together with the message
 * date and a thread index string. Thread id, date and index can be changed after construction,
 * while the account and remote id stay as built.
 */
package unnamed;

public class ThreadMessage extends Entity {
	private long accountId;
	private long threadId;
	private String remoteMessageId;
	private long messageDate;
	private String threadIndex;
	
	public ThreadMessage() {
		
	}
	
	/**
	 * Stores each argument as given; nothing checks that the remote id or index is non-null.
	 */
	public ThreadMessage(long accountId, long threadId, String remoteMessageId, long messageDate,
			String threadIndex) {
		super();
		this.accountId = accountId;
		this.threadId = threadId;
		this.remoteMessageId = remoteMessageId;
		this.messageDate = messageDate;
		this.threadIndex = threadIndex;
	}

	public long getThreadId() {
		return threadId;
	}

	public String getRemoteMessageId() {
		return remoteMessageId;
	}

	public long getMessageDate() {
		return messageDate;
	}

	public void setMessageDate(long messageDate) {
		this.messageDate = messageDate;
	}

	public String getThreadIndex() {
		return threadIndex;
	}

	public void setThreadIndex(String threadIndex) {
		this.threadIndex = threadIndex;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}
}
