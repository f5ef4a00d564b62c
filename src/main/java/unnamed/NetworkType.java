/*
 * Network kinds whose names Account2 stores in its compression list and matches as substrings.
 */
package unnamed;

public enum NetworkType {
    TYPE_WIFI, TYPE_MOBILE, TYPE_OTHER
}
