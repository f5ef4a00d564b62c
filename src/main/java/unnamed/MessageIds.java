package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message-ID, subject and id-list helpers.
 */
public class MessageIds {

    private static final Pattern SUBJECT_PREFIX = Pattern.compile("^\\s*((re|fwd?|aw|wg)\\s*(\\[\\d+\\])?\\s*:\\s*)+", Pattern.CASE_INSENSITIVE);

    private static final Pattern MESSAGE_ID = Pattern.compile("<([^<>\\s]+)>");

    /**
     * Removes leading reply and forward prefixes, e.g. "Re: Fwd: Hi" gives "Hi".
     */
    public static String cleanSubject(String subject) {
        return subject == null ? "" : SUBJECT_PREFIX.matcher(subject).replaceFirst("");
    }

    /**
     * @return the id inside the first angle brackets of the header, or null when it has none
     */
    public static String cleanMessageId(String header) {
        if (header == null) {
            return null;
        }
        Matcher m = MESSAGE_ID.matcher(header);
        return m.find() ? m.group(1) : null;
    }

    /**
     * @return the ids, without angle brackets, of a References header
     */
    public static List<String> cleanReference(String header) {
        List<String> ids = new ArrayList<>();
        if (header != null) {
            Matcher m = MESSAGE_ID.matcher(header);
            while (m.find()) {
                ids.add(m.group(1));
            }
        }
        return ids;
    }

    public static long[] toLongArray(List<Long> ids) {
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    public static long[] toIdArray(List<MailMessage> messages) {
        long[] result = new long[messages.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = messages.get(i).getTypedId();
        }
        return result;
    }

    public static Serializable[] toIdSerializables(List<MailMessage> messages) {
        Serializable[] result = new Serializable[messages.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = messages.get(i).getTypedId();
        }
        return result;
    }

    /**
     * @return the message ids as SQL arguments
     */
    public static Object[] toIdArgs(List<MailMessage> messages) {
        return toIdSerializables(messages);
    }

    /**
     * Joins the IMAP part numbers stored on a part, e.g. {"1.2"} gives "1.2".
     * @return null when the part has none
     */
    public static String toPartId(String[] partIds, char separator) {
        return partIds == null ? null : join(partIds, separator);
    }

    public static String join(Object[] values, char separator) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
