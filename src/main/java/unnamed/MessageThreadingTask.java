package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.brasarex.service.ContactsService;
import com.brasarex.service.MessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Gives savedMessage a thread id, taken from stored thread entries, a matching Thread-Index or a
 * new id, and merges referenced threads into it. referenceIds and threadIds collect search terms
 * and touched thread ids, and either may be null.
 */
public class MessageThreadingTask implements Runnable {
	
	private final RemoteMessage mailMessage;
	private final Set referenceIds;
	private final Account2 account;
	private final MailMessage savedMessage;
	private final long messageDate;
	private final Set threadIds;
	private final MessageDao messageStore;
	
	public MessageThreadingTask(RemoteMessage mailMessage, Set referenceIds, Account2 account, MailMessage savedMessage, 
			long messageDate, Set threadIds, MessageDao messageStore) {
		this.mailMessage = mailMessage;
		this.referenceIds = referenceIds;
		this.account = account;
		this.savedMessage = savedMessage;
		this.messageDate = messageDate;
		this.threadIds = threadIds;
		this.messageStore = messageStore;
	}

	/**
	 * Organizes the given message and the messages it references
	 * into the same conversation thread.
	 */
	@Override
	public void run() {
		try {
			//get a reference to the threading handler
			final ThreadDao threadDao = MessagingService.getRepository(ThreadDao.class);
			
			List<String> references = null;
			//collect the message IDs from the References header
			final String[] refStr = mailMessage.getHeaderValues("References");
			if(refStr != null && refStr.length > 0) {
				references = MessageIds.cleanReference(refStr[0]);
				for(String ref : references) {
					// Each term is a quoted header and value pair used to search for the
					// referenced message.
					if(referenceIds != null) referenceIds.add("\"Message-ID\" \""+ref+"\""); //search term for the referenced message
				}
			}
			final String[] irt = mailMessage.getHeaderValues("In-Reply-To");
			if(irt != null && irt.length > 0) {
				String parent = MessageIds.cleanMessageId(irt[0]);
				// When the header cannot be parsed as a message id, the raw header value is used
				// instead.
				if(parent == null) {
					parent = irt[0];
				}
				if(parent != null) {
					if(references == null) {
						references = new ArrayList<String>(1);
						references.add(parent);
					}
					else if(!references.contains(parent)) {
						references.add(parent);
					}
					//same as above
					if(referenceIds != null) referenceIds.add("\"Message-ID\" \""+parent+"\"");
				}
			}
			
			//look up a thread entry stored for the message ID
			//of the current message
			ThreadMessage thread = threadDao.getThreadByRemoteMessageId(account.getTypedId(), savedMessage.getMessageId());
			
			//try to get the thread index of the message
			String[] thi = mailMessage.getHeaderValues("Thread-Index");
			
			if(thread != null) {
				//set the message date if it has not been set yet
				if(thread.getMessageDate() == 0l) {
					thread.setMessageDate(messageDate);
					MessagingService.getRepository(ThreadDao.class).update(thread);
				}
			}
			
			//if no thread was found for the message, check if any of the references
			//is part of an existing thread
			if(thread == null && references != null) {
				// The first reference that has a stored entry wins. Both its thread id and its
				// thread index are copied.
				for(String refId : references) {
					ThreadMessage match = threadDao.getThreadByRemoteMessageId(account.getTypedId(), refId);
					if(match != null) {
						//create a new entry in the threads database referencing
						//the current message id with the same thread id as the
						//existing message which is part of the same conversation
						thread = new ThreadMessage(account.getTypedId(), match.getThreadId(), savedMessage.getMessageId(), messageDate, match.getThreadIndex());
						MessagingService.getRepository(ThreadDao.class).insert(thread);
						
						if(AppConfig.DEBUG) Log.d("Brasarex", "Saved Thread with id" + thread.getThreadId() + " for thread index: " + null + " for message: " + savedMessage.getMessageId() + " in account: " + account.getTypedId());
						
						break;
					}
				}
			}
			
			ThreadMessage msg = null;
			String threadIndex = null;
			if(thi != null && thi.length > 0) {
				// The header is converted to UUID form before the lookup, so stored indexes must
				// be in the same form.
				threadIndex = Base64Uuid.uuid(thi[0]);
				if(thread == null) {
					msg = threadDao.getThreadByIndex(account.getTypedId(), threadIndex);
					if(msg != null) {
						// The entry is read again before inserting so this message never gets a
						// second entry.
						thread = threadDao.getThreadByRemoteMessageId(account.getTypedId(), savedMessage.getMessageId());
						if(thread == null) {
							thread = new ThreadMessage(account.getTypedId(), msg.getThreadId(), savedMessage.getMessageId(), messageDate, threadIndex);
							//update threading handler
							MessagingService.getRepository(ThreadDao.class).insert(thread);
							if(AppConfig.DEBUG) Log.d("Brasarex", "Saved Thread "+msg.getThreadId()+" for thread index: " + threadIndex + " for message: " + savedMessage.getMessageId() + " in account: " + account.getTypedId());
						}
						else if(thread.getThreadIndex() == null) {
							//update existing message
							thread.setThreadIndex(threadIndex);
							thread.setThreadId(msg.getThreadId());
							MessagingService.getRepository(ThreadDao.class).update(thread);
							if(AppConfig.DEBUG) Log.d("Brasarex", "Updated Thread "+msg.getThreadId()+" for thread index: " + threadIndex + " for message: " + savedMessage.getMessageId() + " in account: " + account.getTypedId());
						}
						else {
							// An entry that already has a thread index keeps its own thread id
							// instead of the matched one.
							msg = thread;
						}
					}
				}
				else {
					if(TextUtils.isEmpty(thread.getThreadIndex())) {
						thread.setThreadIndex(threadIndex);
						MessagingService.getRepository(ThreadDao.class).update(thread);
					}
					msg = thread;
				}
				//add thread topic to the reference IDs
				if(referenceIds != null) {
					final String[] topicArr = mailMessage.getHeaderValues("Thread-Topic");
					if(topicArr != null && topicArr.length > 0) {
						// The topic is added only when a Thread-Index header is present.
						referenceIds.add("\"Thread-Topic\" \""+mailMessage.getHeaderValues("Thread-Topic")[0]+"\"");
					}
				}
			}
			else {
				msg = thread;
			}
			//set threading if we have obtained the message
			if(msg == null) {
				//if we still did not have any thread, create a new thread id
				thread = new ThreadMessage(account.getTypedId(), System.currentTimeMillis(), savedMessage.getMessageId(), messageDate, threadIndex);
				
				//insert new thread entry
				MessagingService.getRepository(ThreadDao.class).insert(thread);
				if(AppConfig.DEBUG) {
					// A non-null thi here means a Thread-Index header was present but matched no
					// stored entry.
					if(thi != null) {
						Log.d("Brasarex", "Unable to find thread for message: " + savedMessage.getMessageId() + " with Thread-Index: " + threadIndex);
					}
					else {
						Log.d("Brasarex", "Created new thread for message: " + savedMessage.getMessageId() + " with id: " + thread.getThreadId());
					}
				}
			}
			else {
				thread = msg;
			}
			//we now have a threadId for the message
			savedMessage.setThreadId(thread.getThreadId());
			
			if(AppConfig.DEBUG) Log.d("Brasarex", "Setting thread ID " + thread.getThreadId() + " for message: " + savedMessage.getMessageId());
			
			//add thread id to returned list for UI notification
			if(threadIds != null) threadIds.add(thread.getThreadId());
			
			//add this message ID to the reference IDs
			//as well, to find messages referencing the current message
			if(referenceIds != null) referenceIds.add("\"References\" \""+savedMessage.getMessageId()+"\"");
			
			//now synchronize our local thread id
			//with the references we can find
			if(references != null) for(String ref : references) {
				ThreadMessage reference = MessagingService.getRepository(ThreadDao.class).getThreadByRemoteMessageId(account.getTypedId(), ref);
				// Adds placeholder entries for referenced messages not yet stored, so that those
				// messages later join this thread.
				if(reference == null) {
					//no stored message found with the given reference
					//set thread ID for reference
					final ThreadMessage refMes = new ThreadMessage(account.getTypedId(), thread.getThreadId(), ref, messageDate, threadIndex);
					MessagingService.getRepository(ThreadDao.class).insert(refMes);
					
					if(AppConfig.DEBUG) Log.d("Brasarex", "Setting thread ID " + thread.getThreadId() + " for referenced message: " + ref);
					
					//add thread to returned thread set for UI notification
					if(threadIds != null) threadIds.add(thread.getThreadId());
				}
				else if (reference.getThreadId() != thread.getThreadId()) {
					final long oldThreadId = reference.getThreadId();
					final long newThreadId = thread.getThreadId();
					//move all messages of the referenced thread to the current thread
					final List<ThreadMessage> messagesInThread = threadDao.getThreadsByThreadId(account.getTypedId(), oldThreadId);
					for(ThreadMessage threadInGroup : messagesInThread) {
						threadInGroup.setThreadId(newThreadId);
						threadDao.update(threadInGroup);
						Log.w("Brasarex", "Updating thread ID from " + oldThreadId + " to " + newThreadId + " for message: " + threadInGroup.getRemoteMessageId());
						
						MailMessage savedRefMessage = messageStore.findByMessageId(account.getTypedId(), threadInGroup.getRemoteMessageId());
						if(savedRefMessage != null) {
							//queue contact update for the thread change
							ContactsService.queueThreadChange(savedRefMessage.getTypedId(), oldThreadId, newThreadId);
							//if already persisted, also update the thread ID
							savedRefMessage.setThreadId(newThreadId);
							messageStore.updateMessage(savedRefMessage);
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure ends the task after printing the stack trace. Entries inserted or
			// updated before it are not undone here.
			e.printStackTrace();
		}
	}

}
