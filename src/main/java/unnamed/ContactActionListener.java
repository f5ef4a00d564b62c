/*
 * Callbacks that the adapter, the undo listener and the dismiss callback use to apply contact
 * actions; archive, toggleNotifications and block take one conversation, and the others take a
 * list.
 */
package unnamed;

import java.util.List;

public interface ContactActionListener {

    void archive(ContactSummary conversation);

    void archiveAll(List<ContactSummary> selectedItems);

    void toggleNotifications(ContactSummary conversation);

    void block(ContactSummary conversation);

    void setFlagged(List<ContactSummary> selectedItems);

    void setRead(List<ContactSummary> selectedItems);

    void delete(List<ContactSummary> selectedItems);

    void markSpam(List<ContactSummary> selectedItems);
}
