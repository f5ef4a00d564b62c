/*
 * Quote styles for replies. Account2 defaults to PREFIX and stores a separate quote prefix string.
 */
package unnamed;

public enum QuoteStyle {
    PREFIX, HEADER
}
