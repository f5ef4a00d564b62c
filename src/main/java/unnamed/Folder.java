/*
 * A stored mail folder row that records the account it belongs to, whether it is synced, its name
 * and display name, its message count, and the uidNext, uidValidity and highestModSeq values kept
 * between syncs.
 */
package unnamed;

/**
 * A mail folder of an account, stored in the folder table.
 */
public class Folder extends Entity {

    private long accountId;
    private boolean synced;
    private String name;
    private String displayName;
    /**
     * These three longs start at 0 until a setter stores values for the folder.
     */
    private long uidNext;
    private long uidValidity;
    private long highestModSeq;
    private String permanentFlags;
    /**
     * A count that is only read and written through the getter and setter.
     */
    private int messageCount;

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getUidNext() {
        return uidNext;
    }

    public void setUidNext(long uidNext) {
        this.uidNext = uidNext;
    }

    public long getUidValidity() {
        return uidValidity;
    }

    public void setUidValidity(long uidValidity) {
        this.uidValidity = uidValidity;
    }

    public long getHighestModSeq() {
        return highestModSeq;
    }

    public void setHighestModSeq(long highestModSeq) {
        this.highestModSeq = highestModSeq;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    // the folder spinners show a folder by its name
    @Override
    public String toString() {
        // Returns null when no name has been set.
        return name;
    }
}
