package unnamed;

/**
 * Names of the Content-Transfer-Encoding values a body is written in.
 */
public class ContentEncodings {

    public static boolean isBase64(String encoding) {
        return "base64".equalsIgnoreCase(encoding);
    }

    /**
     * True for quoted-printable, the other encoding that changes the bytes.
     */
    public static boolean isOtherEncoding(String encoding) {
        return "quoted-printable".equalsIgnoreCase(encoding);
    }
}
