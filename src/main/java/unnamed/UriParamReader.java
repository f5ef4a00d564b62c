/*
 * Reads query parameters from a URI, matching keys without regard to case and gathering the values
 * of every spelling of the key.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

class UriParamReader {
    private final Uri uri;

    public UriParamReader(Uri uri) {
        this.uri = uri;
    }

    /**
     * Example: for "?To=a@x&to=b@y", getQueryValues("TO") returns [a@x, b@y], grouped in the order
     * of getQueryParameterNames; a key that is absent gives an empty list.
     */
    public List<String> getQueryValues(String key) {
        List<String> values = new ArrayList<>();
        for (String k : uri.getQueryParameterNames()) {
            if (k.equalsIgnoreCase(key)) {
                values.addAll(uri.getQueryParameters(k));
            }
        }

        return values;
    }

    public List<EmailAddress> getQueryAddresses(String key) {

        List<EmailAddress> values = new ArrayList<EmailAddress>();
        for (String k : uri.getQueryParameterNames()) {
            if (k.equalsIgnoreCase(key)) {
                for (String v: uri.getQueryParameters(k)) {
                    // Only the first element of each value's parse result is kept, so each
                    // matching value adds exactly one address.
                    values.add(EmailAddress.parse(v)[0]);
                }
            }
        }

        return values;
    }
}
