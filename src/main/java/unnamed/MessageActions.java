package unnamed;

import java.util.List;

/*
 * List item action callbacks
 */
public interface MessageActions
{
    /**
     * Also fired by the load-more button in the message list.
     */
    void onRefresh();
    
    void onSelectAll(List<MailMessage> messages);
    
    void onSelect(MailMessage message);
    
    void onDeselectAll(List<MailMessage> messages);
    
    void onDeselect(MailMessage message);
    
    void onMarkAll(List<MailMessage> messages);
    
    void onMark(MailMessage message);
    
    /**
     * For unread messages, a tap calls this before onOpen.
     */
    void markRead(MailMessage message);
    
    void onDeleteMessage(MailMessage message);
    
    void onArchive(MailMessage message);
    
    void onStar(MailMessage message);
    
    void onOpen(MailMessage message);
}
