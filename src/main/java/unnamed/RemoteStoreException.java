package unnamed;

/**
 * A failure talking to the mail server (IMAP or SMTP). Retryable when the connection failed.
 */
public class RemoteStoreException extends Exception {

    private final boolean retryable;

    public RemoteStoreException(String message) {
        this(message, null);
    }

    public RemoteStoreException(String message, Throwable cause) {
        super(message, cause);
        boolean io = false;
        for (Throwable t = cause; t != null && !io; t = t.getCause()) {
            io = t instanceof java.io.IOException || t instanceof jakarta.mail.FolderClosedException
                    || t instanceof jakarta.mail.StoreClosedException;
        }
        retryable = io;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
