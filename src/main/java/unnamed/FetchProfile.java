package unnamed;

import java.util.HashSet;

/**
 * The set of items a RemoteFolder.fetch loads.
 */
public class FetchProfile extends HashSet<FetchItem> {
}
