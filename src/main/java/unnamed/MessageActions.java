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
    
    void onSelectAll(List<Message2> messages);
    
    void onSelect(Message2 message);
    
    void onDeselectAll(List<Message2> messages);
    
    void onDeselect(Message2 message);
    
    void onMarkAll(List<Message2> messages);
    
    void onMark(Message2 message);
    
    /**
     * For unread messages, a tap calls this before onOpen.
     */
    void markRead(Message2 message);
    
    void onDeleteMessage(Message2 message);
    
    void onArchive(Message2 message);
    
    void onStar(Message2 message);
    
    void onOpen(Message2 message);
}
