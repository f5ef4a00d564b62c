/*
 * Plain data holder for one attachment row, with a getter and setter per column. copy builds a new
 * attachment for another message that points back at this one through parentAttachmentId.
 */
package unnamed;

/**
 * Metadata of a message attachment, in the attachment table. Its bytes live in the cache file
 * MMApp.getAttachmentCacheFile(id).
 */
public class Attachment extends Entity {

    private long messageId;
    private String name;
    private String contentType;
    private String contentDisposition;
    private String contentId;
    private boolean downloading;
    private int size;
    private String partId;
    private String charset;
    private String encoding;
    /**
     * Set only by copy in this class, since no setter exists; an attachment built any other way
     * keeps 0 here.
     */
    private long parentAttachmentId;

    /**
     * An unsaved copy for another message; its parent is this attachment, whose file it reuses.
     */
    public Attachment copy() {
        // The copy is a new object, so its own id is unset. downloading is not carried over and
        // stays false.
        Attachment copy = new Attachment();
        // The copy still names the source message until the caller assigns the target with
        // setMessageId.
        copy.messageId = messageId;
        copy.name = name;
        copy.contentType = contentType;
        copy.contentDisposition = contentDisposition;
        copy.contentId = contentId;
        copy.size = size;
        copy.partId = partId;
        copy.charset = charset;
        copy.encoding = encoding;
        // Records this attachment's id as the parent; the copy's own id remains unset.
        copy.parentAttachmentId = getTypedId();
        return copy;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getPartId() {
        return partId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public long getParentAttachmentId() {
        return parentAttachmentId;
    }
}
