/*
 * Holds one sending identity of an account: outgoing and friendly names, email address, signature
 * with its on/off flag, and the owning account's id, all through plain accessors.
 */
package unnamed;

import java.io.Serializable;

public class Identity extends Entity implements Serializable {
    /**
     * Outgoing and friendly names are separate fields. When Account2 creates a default identity,
     * it fills the outgoing name from the app name and the friendly name from a default
     * description.
     */
    private String outgoingName;
    private String friendlyName;
    private String email;
    private String replyTo;
    private String signature;
    private boolean signatureUse;
    private long accountId;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String name) {
        this.friendlyName = name;
    }

    public String getOutgoingName() {
        return outgoingName;
    }

    public void setOutgoingName(String name) {
        this.outgoingName = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isSignatureUse() {
        return signatureUse;
    }

    public void setSignatureUse(boolean signatureUse) {
        this.signatureUse = signatureUse;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    @Override
    public String toString() {
        // Includes the signature text in full along with the names, email and reply-to.
        return "Account.Identity(outgoingName=" + outgoingName + ", friendlyName="
                + friendlyName + ", email=" + email + ", replyTo=" + replyTo + ", signature="
                + signature;
    }
}
