package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Names found for the device owner, in the order the profile lists them.
 */
class IdentityList {

    private final List<String> addresses = new ArrayList<String>();

    List<String> getAddresses() {
        return addresses;
    }
}
