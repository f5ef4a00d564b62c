package unnamed;

import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * An e-mail address with an optional personal name.
 */
public class EmailAddress implements Serializable {

    public static final EmailAddress[] EMPTY = new EmailAddress[0];

    private final String address;
    private final String name;

    public EmailAddress(String address) {
        this(address, null);
    }

    public EmailAddress(String address, String name) {
        this.address = address;
        this.name = TextUtils.isEmpty(name) ? null : name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the personal name, or the address when there is none
     */
    public String toDisplayString() {
        return name != null ? name : address;
    }

    /**
     * @return the address in header form, e.g. {@code "Doe, Jane" <jane@example.com>}
     */
    @Override
    public String toString() {
        return toInternetAddress().toUnicodeString();
    }

    /**
     * @return the address for a header: the name quoted where needed and MIME-encoded if not ASCII
     */
    InternetAddress toInternetAddress() {
        try {
            return new InternetAddress(address, name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins addresses for display, e.g. in a quoted message header.
     */
    public static String join(EmailAddress[] addresses) {
        return formatList(addresses == null ? EMPTY : addresses);
    }

    /**
     * Parses a typed or header address list leniently; MIME-encoded names are decoded.
     */
    public static EmailAddress[] parse(String list) {
        List<EmailAddress> result = new ArrayList<>();
        if (!TextUtils.isEmpty(list)) {
            try {
                for (InternetAddress a : InternetAddress.parseHeader(list, false)) {
                    if (!TextUtils.isEmpty(a.getAddress())) {
                        result.add(new EmailAddress(a.getAddress(), a.getPersonal()));
                    }
                }
            } catch (AddressException e) {
                result.add(new EmailAddress(list.trim()));
            }
        }
        return result.toArray(EMPTY);
    }

    /**
     * Reads a list stored by formatList.
     */
    public static EmailAddress[] parseList(String list) {
        return parse(list);
    }

    /**
     * Packs addresses into one string, names quoted where needed and not encoded.
     */
    public static String formatList(EmailAddress[] addresses) {
        if (addresses == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (EmailAddress a : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(a);
        }
        return sb.toString();
    }
}
