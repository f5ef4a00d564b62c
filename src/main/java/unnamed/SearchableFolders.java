/*
 * Choices for an account's searchable-folders setting, with ALL as the Account2 default.
 */
package unnamed;

public enum SearchableFolders {
    ALL, DISPLAYABLE, NONE
}
