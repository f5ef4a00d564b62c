/*
 * Holds one mail account's settings: IMAP and SMTP server details, special folder names, sync,
 * push and compose preferences, and a list of sending identities. Field initializers and the
 * constructor supply the defaults, and callers change them through plain getters and setters.
 * Name, email and signature calls go to the first identity, which is created with resource-based
 * defaults when the list is empty. getStoreUri combines the IMAP fields into one URI string. The
 * per-network-type compression choices are kept in a single comma-separated string.
 */
package unnamed;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Account2 extends Entity implements Serializable {
	/**
	 * Defaults the constructor assigns to messageFormat and quoteStyle.
	 */
	public static final MessageFormat DEFAULT_MESSAGE_FORMAT = MessageFormat.HTML;
    public static final QuoteStyle DEFAULT_QUOTE_STYLE = QuoteStyle.PREFIX;
    /**
     * Five colors parsed once when the class loads; Color.parseColor returns packed ARGB ints and
     * needs the Android framework at that point.
     */
    public static final Integer[] PREDEFINED_COLORS = { Color.parseColor("#0099CC"), Color.parseColor("#669900"), Color.parseColor("#FF8800"), Color.parseColor("#CC0000"), Color.parseColor("#9933CC") };

    // Not stored: BaseDao skips fields starting with __
    private List<Identity> __identities;
    private boolean __mxProvider;

	private String imapHost;

	private int imapPort = 993;

	private ConnectionSecurity imapConnectionSecurity;

	private String imapUsername;
	
	private String imapPassword;
	
	private AuthType imapPasswordType;

	private String smtpHost;
	
	private int smtpPort = 587;
	
	private ConnectionSecurity smtpConnectionSecurity;

	private String smtpUsername;
	
	private String smtpPassword;

	private AuthType smtpPasswordType;
	
	private long tokenRefreshTime;
	
	private boolean dontSaveToSent;
	
	private String imapPathPrefix;
	private String imapPathDelimiter;
	
	private String inboxFolderName;
	
	// folders
	private String draftsFolderName = "-NONE-";
	/**
	 * "-NONE-" marks a special folder as unset. The has*Folder checks compare against it ignoring
	 * case.
	 */
	private String sentFolderName = "-NONE-";
	private String trashFolderName = "-NONE-";
	private String archiveFolderName = "-NONE-";
	private String spamFolderName = "-NONE-";

	private String expungePolicy = "EXPUNGE_IMMEDIATELY";
	private boolean imapAutoDetectNamespace = true;
	/**
	 * Comma-separated NetworkType names such as "TYPE_WIFI,TYPE_MOBILE", maintained by
	 * setCompressed and read by useCompression. Null or empty means compression is off for every
	 * type.
	 */
	private String compressedNetworkTypes;
	private boolean primaryAccount;
	private boolean setupCompleted;
	private int automaticCheckIntervalMinutes = -1;
	private int idleRefreshMinutes = 24;
	private boolean pushPollOnConnect = true;
	private boolean pushEnabled = true;
	private boolean notifyNewMail = true;
	private boolean autoDownloadAttachmentsWifi = true;
	private boolean notifySelfNewMail = true;
	private boolean signatureBeforeQuotedText = false;
	private int maxPushFolders;
	private boolean subscribedFoldersOnly;
	private long syncMarkerDate;
	private int maximumAutoDownloadMessageSize;
	private MessageFormat messageFormat;
	private boolean messageFormatAuto;
	private boolean messageReadReceipt;
	private QuoteStyle quoteStyle;
	private String quotePrefix;
	private boolean defaultQuotedTextShown;
	private boolean replyAfterQuote;
	private boolean allowRemoteSearch;
	private boolean remoteSearchFullText;
	private int remoteSearchNumResults;
	private boolean enabled;
	/**
	 * Read only through getIgnoredIdentities, which turns null into an empty string.
	 */
	private String ignoredIdentities;
	private SearchableFolders searchableFolders;

    /**
     * Runs after all field initializers, including the one for uuid declared further down, so
     * every new account already has a random UUID when this body starts.
     */
    public Account2() {
        this.expungePolicy = "EXPUNGE_IMMEDIATELY";
        this.inboxFolderName = "INBOX";
        this.messageFormat = DEFAULT_MESSAGE_FORMAT;
        this.quoteStyle = DEFAULT_QUOTE_STYLE;
        this.maxPushFolders = 10;
        this.subscribedFoldersOnly = false;
        this.syncMarkerDate = -1L;
        // 512 * 1024 = 524288 bytes.
        this.maximumAutoDownloadMessageSize = 512 * 1024;
        this.messageFormatAuto = false;
        this.messageReadReceipt = false;
        this.quotePrefix = ">";
        this.defaultQuotedTextShown = true;
        this.replyAfterQuote = false;
        this.allowRemoteSearch = false;
        this.remoteSearchFullText = false;
        this.remoteSearchNumResults = 25;
        this.enabled = true;
        // The security defaults pair with the port defaults: implicit SSL/TLS for IMAP on 993 and
        // STARTTLS for SMTP on 587.
        this.imapConnectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
        this.smtpConnectionSecurity = ConnectionSecurity.STARTTLS_REQUIRED;
        this.ignoredIdentities = "";
        this.searchableFolders = SearchableFolders.ALL;

		// The wrapper synchronizes each single list call. getFirstIdentity's empty check and add
		// run under the account's monitor when reached through the synchronized accessors below.
		__identities = Collections.synchronizedList(new ArrayList<Identity>());
    }

    public String getInboxFolderName() {
        return inboxFolderName;
    }

    public void setInboxFolderName(String inboxFolderName) {
        this.inboxFolderName = inboxFolderName;
    }

    public String getDraftsFolderName() {
        return draftsFolderName;
    }

    public void setDraftsFolderName(String name) {
        draftsFolderName = name;
    }

    /**
     * True unless the name equals "-NONE-" ignoring case. A null name also counts as present,
     * because equalsIgnoreCase(null) returns false.
     */
    public boolean hasDraftsFolder() {
        return !"-NONE-".equalsIgnoreCase(draftsFolderName);
    }

    public String getSentFolderName() {
        return sentFolderName;
    };
    
    /**
     * The same for every account: the name comes from a shared AppConfig constant.
     */
    public String getErrorFolderName() {
    	return AppConfig.ERROR_FOLDER_NAME;
    }

    public void setSentFolderName(String sentFolderName) {
        this.sentFolderName = sentFolderName;
    }

    public boolean hasSentFolder() {
        return !"-NONE-".equalsIgnoreCase(sentFolderName);
    }

    public String getTrashFolderName() {
        return trashFolderName;
    }

    public void setTrashFolderName(String trashFolderName) {
        this.trashFolderName = trashFolderName;
    }

    public boolean hasTrashFolder() {
        return !"-NONE-".equalsIgnoreCase(trashFolderName);
    }


    public String getArchiveFolderName() {
        return archiveFolderName;
    }

    public void setArchiveFolderName(String archiveFolderName) {
        this.archiveFolderName = archiveFolderName;
    }

    public boolean hasArchiveFolder() {
        return !"-NONE-".equalsIgnoreCase(archiveFolderName);
    }

    public String getSpamFolderName() {
        return spamFolderName;
    }

    public void setSpamFolderName(String spamFolderName) {
        this.spamFolderName = spamFolderName;
    }

    public boolean hasSpamFolder() {
        return !"-NONE-".equalsIgnoreCase(spamFolderName);
    }

    /**
     * A fixed name shared by all accounts and not kept in any field.
     */
    public String getOutboxFolderName() {
        return "BRASAREX_INTERNAL_OUTBOX";
    }
    

    @Override
	public String toString() {
    	// Both parts go through getFirstIdentity, so printing an account that has no identities
    	// adds a default identity to its list.
    	return getFriendlyName() + "(" + getEmail() + ")";
	}

	@Override
	public boolean equals(Object o) {
    	// Two accounts are equal when their UUIDs match, whatever their stored id or other
    	// settings. For null or any other type, Entity does not override equals, so Object's
    	// identity check runs and returns false.
    	if (o instanceof Account2)
    		return ((Account2) o).uuid.equals(uuid);
    	else
    		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Hashes the same UUID that equals compares, so equal accounts share a hash code.
		return uuid.hashCode();
	}

    /**
     * Appends the type's name only if it is not already listed. Example: empty gives "TYPE_WIFI",
     * then TYPE_MOBILE gives "TYPE_WIFI,TYPE_MOBILE", and TYPE_WIFI again leaves it unchanged. The
     * check matches substrings, which works because no NetworkType name is contained in another.
     */
    public void setCompressed(NetworkType type) {
        if (TextUtils.isEmpty(compressedNetworkTypes)) {
            compressedNetworkTypes = type.name();
        } else if (!compressedNetworkTypes.contains(type.name())) {
            compressedNetworkTypes += "," + type.name();
        }
    }
	/**
	 * Substring match on the stored list; false when nothing has been set.
	 */
	public boolean useCompression(NetworkType type) {
        return !TextUtils.isEmpty(compressedNetworkTypes) && compressedNetworkTypes.contains(type.name());
    }
    /**
     * Maps a ConnectivityManager network constant to a NetworkType. Mobile and Wi-Fi map directly,
     * and any other value, such as an Ethernet type, is looked up as TYPE_OTHER.
     */
    public boolean useCompression(int type) {
        final boolean useCompression;
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                useCompression = useCompression(NetworkType.TYPE_MOBILE);
                break;
            case ConnectivityManager.TYPE_WIFI:
                useCompression = useCompression(NetworkType.TYPE_WIFI);
                break;
            default:
                useCompression = useCompression(NetworkType.TYPE_OTHER);
                break;
        }
        return useCompression;
    }

    private int displayCount;

    private int deletePolicy;

    public void setDeletePolicy(int deletePolicy) {
        this.deletePolicy = deletePolicy;
    }

    public int getAutomaticCheckIntervalMinutes() {
        return automaticCheckIntervalMinutes;
    }

    public void setAutomaticCheckIntervalMinutes(int automaticCheckIntervalMinutes) {
        this.automaticCheckIntervalMinutes = automaticCheckIntervalMinutes;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public boolean isNotifyNewMail() {
        return notifyNewMail;
    }

    public void setNotifyNewMail(boolean notifyNewMail) {
        this.notifyNewMail = notifyNewMail;
    }

    public boolean isPushPollOnConnect() {
        return pushPollOnConnect;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean val) {
        this.pushEnabled = val;
    }

    public void setAutoDownloadAttachmentsWifi(boolean mAutoDownloadAttachmentsWifi) {
        this.autoDownloadAttachmentsWifi = mAutoDownloadAttachmentsWifi;
    }

    public String getExpungePolicy() {
        return expungePolicy;
    }

    public int getMaxPushFolders() {
        return maxPushFolders;
    }

    public int getIdleRefreshMinutes() {
        return idleRefreshMinutes;
    }

    public boolean isSubscribedFoldersOnly() {
        return subscribedFoldersOnly;
    }

    public long getSyncMarkerDate() {
    	return syncMarkerDate;
    }
    
    public void setSyncMarkerDate(long markerDate) {
    	syncMarkerDate = markerDate;
    }

	public int getMaximumAutoDownloadMessageSize() {
		return maximumAutoDownloadMessageSize;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isPrimaryAccount() {
		return primaryAccount;
	}

	public void setPrimaryAccount(boolean primaryAccount) {
        this.primaryAccount = primaryAccount;
	}

	public boolean isSetupCompleted() {
		return setupCompleted;
	}

	public void setSetupCompleted(boolean setupCompleted) {
		this.setupCompleted = setupCompleted;
	}

	/**
	 * Returns the live synchronized list, so a caller's additions and removals change this account
	 * directly. Collections.synchronizedList requires iteration to be done inside a synchronized
	 * block on the list.
	 */
	public List<Identity> getIdentities() {
		return __identities;
	}

	public void setIdentities(List<Identity> identities) {
        // Copies into a fresh synchronized list, so later changes to the caller's list do not
        // reach the account. A null argument throws NullPointerException from the ArrayList
        // constructor.
        this.__identities = Collections.synchronizedList(new ArrayList<Identity>(identities));
	}
	
	public String getUuid() {
		return uuid;
	}

	/**
	 * Gives each new account its own key for equals and hashCode. Declaring it below the
	 * constructor does not delay it, because field initializers run before the constructor body.
	 */
	private String uuid = UUID.randomUUID().toString();

    public String getIgnoredIdentities() {
        return ignoredIdentities == null ? "" : ignoredIdentities;
    }

    public boolean isMxProvider() {
        return __mxProvider;
    }

    public void setMxProvider(boolean mxProvider) {
        this.__mxProvider = mxProvider;
    }

    /**
     * These accessors go to the first identity and lock the account, so among them the
     * empty-check-and-create step in getFirstIdentity cannot run twice at once.
     */
    public synchronized String getFriendlyName() {
        return getFirstIdentity().getFriendlyName();
    }

    public synchronized void setFriendlyName(String friendlyName) {
        getFirstIdentity().setFriendlyName(friendlyName);
    }

    public synchronized String getOutgoingName() {
        return getFirstIdentity().getOutgoingName();
    }

    public synchronized void setOutgoingName(String name) {
        getFirstIdentity().setOutgoingName(name);
    }

    public synchronized boolean getSignatureUse() {
        return getFirstIdentity().isSignatureUse();
    }

    public synchronized void setSignatureUse(boolean signatureUse) {
        getFirstIdentity().setSignatureUse(signatureUse);
    }

    public synchronized String getSignature() {
        return getFirstIdentity().getSignature();
    }

    public synchronized void setSignature(String signature) {
        getFirstIdentity().setSignature(signature);
    }

    public synchronized String getEmail() {
        return getFirstIdentity().getEmail();
    }

    public synchronized void setEmail(String email) {
        getFirstIdentity().setEmail(email);
    }

    private EmailAddress __address;

    /**
     * Built on the first call from the first identity's email and outgoing name, then returned as
     * is while the field stays set.
     */
    public EmailAddress getAddress() {
        if (__address == null) {
            __address = new EmailAddress(getEmail(), getOutgoingName());
        }
        return __address;
    }

    /**
     * Returns identity 0. When the list is empty it first adds a default identity with signature
     * use on, and with signature, friendly name and outgoing name read from string resources
     * through AppConfig.context, which must already be set.
     */
    private Identity getFirstIdentity() {
        if (__identities.isEmpty()) {
            Identity identity = new Identity();
            identity.setSignatureUse(true);
            identity.setSignature(
                    AppConfig.context.getString(StringResources.default_signature));
            identity.setFriendlyName(
                    AppConfig.context.getString(StringResources.default_identity_description));
            identity.setOutgoingName(AppConfig.context.getString(StringResources.app_name));
            __identities.add(identity);
        }
        return __identities.get(0);
   }


    public String getImapHost() {
        return imapHost;
    }

    public void setImapHost(String imapHost) {
        this.imapHost = imapHost;
    }

    public int getImapPort() {
        return imapPort;
    }

    public void setImapPort(int imapPort) {
        this.imapPort = imapPort;
    }

    public ConnectionSecurity getImapConnectionSecurity() {
        return imapConnectionSecurity;
    }

    public void setImapConnectionSecurity(ConnectionSecurity imapConnectionSecurity) {
        this.imapConnectionSecurity = imapConnectionSecurity;
    }

    public String getImapUsername() {
        return imapUsername;
    }

    public void setImapUsername(String imapUsername) {
        this.imapUsername = imapUsername;
    }

    public String getImapPassword() {
        return imapPassword;
    }

    public void setImapPassword(String imapPassword) {
        this.imapPassword = imapPassword;
    }

    public AuthType getImapPasswordType() {
        return imapPasswordType;
    }

    public void setImapPasswordType(AuthType imapPasswordType) {
        this.imapPasswordType = imapPasswordType;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public ConnectionSecurity getSmtpConnectionSecurity() {
        return smtpConnectionSecurity;
    }

    public void setSmtpConnectionSecurity(ConnectionSecurity smtpConnectionSecurity) {
        this.smtpConnectionSecurity = smtpConnectionSecurity;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSmtpUsername(String smtpUsername) {
        this.smtpUsername = smtpUsername;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public AuthType getSmtpPasswordType() {
        return smtpPasswordType;
    }

    public void setSmtpPasswordType(AuthType smtpPasswordType) {
        this.smtpPasswordType = smtpPasswordType;
    }

    public long getTokenRefreshTime() {
        return tokenRefreshTime;
    }

    public void setTokenRefreshTime(long tokenRefreshTime) {
        this.tokenRefreshTime = tokenRefreshTime;
    }

    public boolean isDontSaveToSent() {
        return dontSaveToSent;
    }

    public void setDontSaveToSent(boolean value) {
        this.dontSaveToSent = value;
    }

    public String getImapPathPrefix() {
        return imapPathPrefix;
    }

    public void setImapPathPrefix(String value) {
        this.imapPathPrefix = value;
    }

    public String getImapPathDelimiter() {
        return imapPathDelimiter;
    }

    public void setImapPathDelimiter(String value) {
        this.imapPathDelimiter = value;
    }

    /**
     * Builds the URI used to open the IMAP store from the username, password, auth type, host,
     * port, security and namespace settings. It needs a non-null IMAP username and auth type,
     * because URLEncoder.encode and authType.name() are called on them directly.
     */
    public String getStoreUri() {
    	String username;
    	String password;
    	try {
	    	// URL-encoding stops ":" and "@" in credentials from being read as separators in the
	    	// user-info part. For example, "a:b" becomes "a%3Ab".
	    	username = URLEncoder.encode(getImapUsername(), "UTF-8");
	    	// A missing password becomes an empty string, so the user info ends in ":".
	    	password = getImapPassword() != null ? URLEncoder.encode(getImapPassword(), "UTF-8") : "";
    	}
    	catch (UnsupportedEncodingException e) {
    		// Every Java platform must support UTF-8, so this branch is not expected to run.
    		throw new IllegalArgumentException("Could not encode username or password", e);
    	}

        String scheme;
        // The scheme carries the security mode: STARTTLS gives "imap+tls+", SSL/TLS gives
        // "imap+ssl+", and null, NONE or any other value gives plain "imap".
        if (getImapConnectionSecurity() == null) {
            scheme = "imap";
        } else {
            switch (getImapConnectionSecurity()) {
                case STARTTLS_REQUIRED:
                    scheme = "imap+tls+";
                    break;
                case SSL_TLS_REQUIRED:
                    scheme = "imap+ssl+";
                    break;
                default:
                case NONE:
                    scheme = "imap";
                    break;
            }
        }

        String userInfo;
		AuthType authType = getImapPasswordType();
        // User info is authType:username:password, each part separated by ":".
        userInfo = authType.name() + ":" + username + ":" + password;

        // Create the ImapStore URI
        try {
            // The path carries the namespace settings after the slash: "1" or "0" for auto-detect,
            // then "|", then the prefix. Example: auto-detect on with no prefix gives "/1|";
            // auto-detect off with prefix "INBOX." gives "/0|INBOX.".
            String path = "/" + (imapAutoDetectNamespace ? "1" : "0") + "|" +
            		(imapPathPrefix == null ? "" : imapPathPrefix);
            // The multi-argument URI constructor quotes characters that are not legal in each
            // component. Query and fragment are left null.
            return new URI(scheme, userInfo, getImapHost(), getImapPort(), path, null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Can't create ImapStore URI", e);
        }
    }
    
    /**
     * Stores the certificate for this host and port in the process-wide CertificateStore; no field
     * of this account is read or changed.
     */
    public void addCertificate(String host, int port, X509Certificate certificate) throws CertificateException {
    	CertificateStore.getInstance().addCertificate(host, port, certificate);
    }

    /**
     * The host is lower-cased with the default locale before the AccountUtils check. With no IMAP
     * host set, the result is false and the check is never called.
     */
    public boolean isOutlook() {
		return getImapHost() != null && AccountUtils.isOutlookHost(getImapHost().toLowerCase(Locale.getDefault()));
	}

	/**
	 * Same null guard and lower-casing as the method above, with a different AccountUtils check.
	 */
	public boolean isMicroshit() {
		return getImapHost() != null && AccountUtils.isMicroshitHost(getImapHost().toLowerCase(Locale.getDefault()));
	}
    
}
