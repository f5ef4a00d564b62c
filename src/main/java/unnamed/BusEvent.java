/*
 * Immutable event pairing an int with a LinkTarget. The private constructor means the static post,
 * which builds one and publishes it on the default EventBus, is the only way to create it.
 */
package unnamed;

public class BusEvent {
    private final int value;
    private final LinkTarget payload;

    public static void post(int value, LinkTarget payload) {
        EventBus.getDefault().post(new BusEvent(value, payload));
    }

    private BusEvent(int value, LinkTarget payload) {
        this.value = value;
        this.payload = payload;
    }

    public int getValue() {
        return value;
    }

    public LinkTarget getPayload() {
        return payload;
    }
}
