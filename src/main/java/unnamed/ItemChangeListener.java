package unnamed;

/**
 * Callback for an item change in the message list
 */
public interface ItemChangeListener
{
    /**
     * There are two variants: one takes the message object, the other only its id string.
     */
    void onItemChanged(RemoteMessage message, int from, int to);
    
    void onItemChangedById(String messageId, int from, int to);
}
