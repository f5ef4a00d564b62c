/*
 * Callbacks the message list fires for user actions; bulk actions take a list of messages, the
 * others a single one.
 */
package unnamed;

import java.util.List;

/*
 * List item action callbacks
 */
public interface MessageActions
{
    /**
     * Called when the load-more button is clicked.
     */
    void onRefresh();
    
    void onDeleteAll(List<MailMessage> messages);
    
    void onReply(MailMessage message);
    
    void onFlagAll(List<MailMessage> messages);
    
    void onReplyAll(MailMessage message);
    
    void onMarkAllRead(List<MailMessage> messages);
    
    void onForward(MailMessage message);
    
    void markRead(MailMessage message);
    
    void onMarkSpam(MailMessage message);
    
    void onShowInfo(MailMessage message);
    
    void onShare(MailMessage message);
    
    void onOpen(MailMessage message);
}
