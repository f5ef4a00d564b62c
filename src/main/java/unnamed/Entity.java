/*
 * Base for stored objects, holding a storage id that may be a Long or a String.
 */
package unnamed;

import java.io.Serializable;

public abstract class Entity {

    private Serializable _id;

    @SuppressWarnings("javadoc")
    public Serializable getId() {
        return _id;
    }

    @SuppressWarnings("javadoc")
    public void setId(Serializable value) {
        _id = value;
    }

    /**
     * Returns a Long id as is and parses a String id. A null or non-numeric string throws
     * NumberFormatException, and any other id type throws ClassCastException.
     */
    @SuppressWarnings("javadoc")
    public Long getTypedId() {
        if (getId() instanceof Long) {
            return (Long) getId();
        } else {
            return Long.parseLong((String) getId());
        }
    }
}
