package unnamed;

/** Stand-in for Android-RTEditor's RTFormat (not served): the forms RTEditText's content is read in. */
public enum RichTextFormat {
    HTML, PLAIN_TEXT
}
