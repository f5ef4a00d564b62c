/*
 * One row of the message list, holding either a message with its contact and selection flag, a
 * label, or an index, depending on the constructor used. Fields the chosen constructor does not
 * set stay null, false or 0.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * List item for the message list, can contain a Message/sender, a label or an index
 */
public class ListItem
{
    /**
     * Shared by all items and atomic, so items built on different threads still get distinct ids;
     * the first id handed out is 1.
     */
    private static AtomicInteger nextId = new AtomicInteger(0);
    TimedItem label;
    MailMessage message;
    ContactSummary contact;
    boolean selected;
    int index;
    /**
     * Set once in every constructor and never changed, unlike the other fields, which setters can
     * replace.
     */
    int id;
    
    public ListItem(int index)
    {
        this.id = nextId.incrementAndGet();
        this.index = index;
    }
    
    public ListItem(TimedItem labelText)
    {
        this.id = nextId.incrementAndGet();
        this.label = labelText;
    }
    
    public ListItem(MailMessage message, ContactSummary contact, boolean selected)
    {
        this.id = nextId.incrementAndGet();
        this.message = message;
        this.contact = contact;
        this.selected = selected;
    }
    
    public void setLabel(TimedItem label)
    {
        this.label = label;
    }
    
    public MailMessage getMessage()
    {
        return message;
    }
    
    public void setMessage(MailMessage message)
    {
        this.message = message;
    }
    
    public ContactSummary getContact()
    {
        return contact;
    }
    
    public void setContact(ContactSummary contact)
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
    
    public boolean hasLabel()
    {
        // Also true for a message row once setLabel has been called on it.
        return label != null;
    }
    
    public int getId()
    {
        return id;
    }
}
