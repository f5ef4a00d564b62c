/*
 * Orders contact summaries for the controller's sorted set: newest last message first, with ties
 * broken by email so distinct contacts with equal times are both kept.
 */
package unnamed;

import java.util.Comparator;

class ContactComparator
    implements Comparator
{

    final ContactListController controller;

    ContactComparator(ContactListController contactListController)
    {
        controller = contactListController;
    }

    @Override
    public int compare(Object first, Object second)
    {
        return compareContacts((ContactSummary)first, (ContactSummary)second);
    }

    public int compareContacts(ContactSummary contact, ContactSummary contact1)
    {
        if(contact.equals(contact1))
            return 0;
        // Example: last message times 500 and 300 give -1, so the 500 contact sorts first.
        if(contact.getLastMessageTime() > contact1.getLastMessageTime())
            return -1;
        if(contact.getLastMessageTime() < contact1.getLastMessageTime())
            return 1;
        else
            return contact.getEmail().compareTo(contact1.getEmail());
    }
}
