/*
 * Groups MIME types into fixed lists by document kind: PDF, word processing, spreadsheet,
 * presentation and archive. A type matches a kind when it appears in that kind's list. The lists
 * come from Arrays.asList, so add and remove throw, but set does not.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * MIME types of the attachment kinds the message list marks; the first of each is the one used
 * to open a file of that kind.
 */
public class MimeTypeSets {

    public static final List<String> PDF = Arrays.asList("application/pdf", "application/x-pdf");

    public static final List<String> WORD = Arrays.asList("application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
            "application/vnd.oasis.opendocument.text", "application/rtf");

    /**
     * CSV is counted as a spreadsheet here.
     */
    public static final List<String> EXCEL = Arrays.asList("application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
            "application/vnd.oasis.opendocument.spreadsheet", "text/csv");

    public static final List<String> POWERPOINT = Arrays.asList("application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
            "application/vnd.oasis.opendocument.presentation");

    /**
     * Both gzip spellings are listed, so either type matches.
     */
    public static final List<String> ARCHIVE = Arrays.asList("application/zip", "application/x-zip-compressed",
            "application/x-rar-compressed", "application/x-7z-compressed", "application/x-tar",
            "application/gzip", "application/x-gzip");
}
