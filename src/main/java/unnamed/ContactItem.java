/*
 * Wraps a conversation for the adapter's list and gives each wrapper a fresh id from a shared
 * atomic counter, which the adapter reports as its stable item id.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public class ContactItem {
    private static AtomicInteger idCounter = new AtomicInteger(0);

    int stableId = idCounter.incrementAndGet();

    ContactSummary conversation;

    public ContactItem(ContactSummary conversation){
        this.conversation = conversation;
    }

    public ContactSummary getConversation() {
        return conversation;
    }

    /**
     * Equality and hashing use only the wrapped conversation, so wrappers of equal conversations
     * are equal even when their stableId values differ.
     */
    @Override
    public boolean equals(Object obj) {
        ContactItem conversationItem = (ContactItem) obj;

        return conversation.equals(conversationItem.getConversation());
    }

    @Override
    public int hashCode() {
        return conversation.hashCode();
    }
}
