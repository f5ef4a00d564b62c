package unnamed;

import android.text.Html;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns message HTML into a fragment for the message view, and back into plain text.
 */
public class EmailStyle {

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern HIDDEN = Pattern.compile("<(script|head|style|title)[^>]*>.*?</\\1\\s*>|<!--.*?-->|</?(html|head|body|meta)[^>]*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final String CSS = "<style type=\"text/css\">body{margin:0;padding:8px;font-family:sans-serif;"
            + "word-wrap:break-word;}img{max-width:100%;height:auto;}pre{white-space:pre-wrap;}"
            + "blockquote{margin:0 0 0 4px;padding-left:8px;border-left:2px solid #ccc;}</style>";

    public static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * @return the body of an HTML document without scripts, styles and head, ready to be placed
     * inside the view's own page; null for null
     */
    public static String toHtml(String html) {
        if (html == null) {
            return null;
        }
        Matcher m = BODY.matcher(html);
        return HIDDEN.matcher(m.find() ? m.group(1) : html).replaceAll("").trim();
    }

    /**
     * @return the readable text of the HTML
     */
    public static String fromHtml(String html) {
        return Html.fromHtml(HIDDEN.matcher(html).replaceAll("")).toString().replace('\uFFFC', ' ').trim();
    }

    /**
     * @return the style element of the message view's page
     */
    public static String getCss() {
        return CSS;
    }
}
