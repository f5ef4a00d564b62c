package unnamed;

/**
 * The server refused the user name or password.
 */
public class AuthException extends RemoteStoreException {

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
