package unnamed;

/**
 * A MIME part of a message: its headers and, once fetched, its body.
 */
public interface RemotePart {

    /**
     * @return the body, or null while it is not fetched
     */
    ContentSource getBody();

    /**
     * @return all values of the header, or null when it is absent
     */
    String[] getHeaderValues(String name);

    String getDisposition() throws RemoteStoreException;

    String getContentTypeHeader() throws RemoteStoreException;

    String getContentId() throws RemoteStoreException;

    String getMimeType() throws RemoteStoreException;

    int getSize();
}
