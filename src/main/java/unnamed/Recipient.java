package unnamed;

import java.io.Serializable;
import java.util.Locale;

/**
 * A name and address pair shown as a token in the recipient fields and offered as a suggestion.
 * Two recipients are equal when their addresses are, ignoring case, so a set keeps one per address.
 */
public class Recipient implements Serializable {
    private final String name;
    private final String email;

    public Recipient(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Recipient && String.valueOf(email).equalsIgnoreCase(String.valueOf(((Recipient) o).email));
    }

    @Override
    public int hashCode() {
        return String.valueOf(email).toLowerCase(Locale.US).hashCode();
    }

    @Override
    public String toString() {
        return name == null || name.isEmpty() ? email : name;
    }
}
