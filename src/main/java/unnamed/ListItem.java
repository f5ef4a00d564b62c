package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * List item for the message list, can contain a Message/sender, a label or an index
 */
public class ListItem
{
    /**
     * Shared by all items, so every instance gets a distinct id starting at 1. It is atomic, so
     * items built on different threads never share an id.
     */
    private static AtomicInteger nextId = new AtomicInteger(0);
    MessageThread label;
    Message2 message;
    Contact contact;
    boolean selected;
    /**
     * Set only by the index constructor; other items keep 0.
     */
    int index;
    int id;
    
    public ListItem(int index)
    {
        this.id = nextId.incrementAndGet();
        this.index = index;
    }
    
    public ListItem(MessageThread labelText)
    {
        this.id = nextId.incrementAndGet();
        this.label = labelText;
    }
    
    public ListItem(Message2 message, Contact contact, boolean selected)
    {
        this.id = nextId.incrementAndGet();
        this.message = message;
        this.contact = contact;
        this.selected = selected;
    }
    
    public void setLabel(MessageThread label)
    {
        this.label = label;
    }
    
    public Message2 getMessage()
    {
        return message;
    }
    
    public void setMessage(Message2 message)
    {
        this.message = message;
    }
    
    public Contact getContact()
    {
        return contact;
    }
    
    public void setContact(Contact contact)
    {
        this.contact = contact;
    }
    
    public boolean isSelected()
    {
        return selected;
    }
    
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
    
    /**
     * Any item whose label was set counts, including a message item given a label through
     * setLabel.
     */
    public boolean hasLabel()
    {
        return label != null;
    }
    
    public int getId()
    {
        return id;
    }
}
