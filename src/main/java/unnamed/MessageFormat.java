/*
 * Formats a composed message can take: plain text, HTML or automatic. Account2 defaults to HTML.
 */
package unnamed;

public enum MessageFormat {
    TEXT, HTML, AUTO
}
