package unnamed;

import android.content.ContentValues;

import com.brasarex.MMApp;

import java.util.List;

/**
 * Lifecycle hooks. Insert adds identities, reloads accounts and adds a contact. Post-insert
 * updates identities. An update writes the identities and reloads accounts. Post-update ensures a primary account
 * exists. Post-delete cleans up. A load reads the identities back.
 */
public class AccountTable extends EntityDao<Account2>
{
    @Override
    protected void onInsert(Account2 entity)
    {
        notifyInserted(entity);
    }
    
    @Override
    protected void onUpdate(Account2 entity, String[] columns)
    {
        notifyColumnsUpdated(entity, columns);
    }
    
    @Override
    protected void onPostInsert(Account2 entity)
    {
        // Runs after notifyInserted, so a new account has identities inserted and then updated,
        // and accounts reload twice.
        notifyUpdated(entity);
    }
    
    @Override
    protected void onPostUpdate(Account2 entity)
    {
        // If no primary or enabled account is found, the updated account is flagged primary.
        ensurePrimaryAccount(entity);
    }
    
    @Override
    protected void unpack(Account2 entity, String[] columns)
    {
        // identities live in their own table; a loaded account gets them back
        MMApp.instance.getService(IdentityDao.class).loadIdentities(entity);
    }
    
    @Override
    protected void onPostDelete(Account2 entity)
    {
        notifyDeleted(entity);
    }
    
    public AccountTable(MMApp app)
    {
        super(app, "mm", "account", 1, Account2.class);
    }

    @Override
    protected String getSortColumn()
    {
        // Accounts are ordered by IMAP username.
        return "imapUsername";
    }

    @Override
    protected String getCreateSql()
    {
        // The password columns have no declared type, so SQLite keeps values as given. imapHost
        // compares case-insensitively. New rows default to not primary and setup not completed.
        return
        "CREATE TABLE account(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, imapHost TEXT COLLATE NOCASE, " +
        " imapPort INTEGER, imapConnectionSecurity TEXT, imapUsername TEXT, imapPassword, " +
        " imapPasswordType TEXT, smtpHost TEXT, smtpPort INTEGER, smtpConnectionSecurity TEXT, " +
        " smtpUsername TEXT, smtpPassword, smtpPasswordType TEXT, deletePolicy INTEGER, " +
        " uuid TEXT, alwaysBcc TEXT, automaticCheckIntervalMinutes INTEGER,  " +
        " displayCount INTEGER, lastAutomaticCheckTime INTEGER, latestOldMessageSeenTime INTEGER, " +
        " notifyNewMail INTEGER, folderNotifyNewMailMode TEXT, notifySelfNewMail INTEGER, " +
        " inboxFolderName TEXT, draftsFolderName TEXT, sentFolderName TEXT, trashFolderName TEXT, archiveFolderName TEXT, spamFolderName TEXT, licenseKey TEXT, licenseLastVerifyTime INTEGER, " +
        " pushPollOnConnect INTEGER, autoDownloadAttachmentsWifi INTEGER, ignoredIdentities TEXT, " +
        " signatureBeforeQuotedText INTEGER, expungePolicy TEXT, maxPushFolders INTEGER, " +
        " idleRefreshMinutes INTEGER, compressedNetworkTypes TEXT, searchableFolders TEXT, " +
        " subscribedFoldersOnly INTEGER, syncMarkerDate INTEGER, pushEnabled INTEGER, " +
        " maximumAutoDownloadMessageSize INTEGER, tokenRefreshTime INTEGER, messageFormat TEXT, messageFormatAuto INTEGER, messageReadReceipt INTEGER, quoteStyle TEXT, quotePrefix TEXT, defaultQuotedTextShown INTEGER, replyAfterQuote INTEGER, dontSaveToSent INTEGER, " +
        " allowRemoteSearch INTEGER, remoteSearchFullText INTEGER, remoteSearchNumResults INTEGER, " +
        " imapAutoDetectNamespace INTEGER, imapPathPrefix TEXT, imapPathDelimiter TEXT, " +
        " enabled INTEGER, primaryAccount INTEGER NOT NULL DEFAULT 0, setupCompleted INTEGER NOT NULL DEFAULT 0);";
    }
    
    /**
     * getPrimaryAccountId returns 0 only when there is neither a primary nor an enabled account.
     * The flag is set on the entity and written to the database.
     */
    protected void ensurePrimaryAccount(Account2 account)
    {
        // If no primary or enabled account was found, make this the primary account
        if (getPrimaryAccountId() == 0)
        {
            account.setPrimaryAccount(true);
            setPrimaryAccount(account.getTypedId(), true);
        }
    }
    
    /**
     * Identities are inserted before accounts reload, and the account contact is added last.
     */
    protected void notifyInserted(Account2 account)
    {
        // an account has been added: insert the identities for the account
        IdentityDao identityDao = MMApp.instance.getService(IdentityDao.class);
        identityDao.insertIdentities(account);
        // reload accounts
        MMApp.instance.loadAccounts(false);
        
        // add the account as a contact
        ContactDao contactDao = MMApp.instance.getService(ContactDao.class);
        contactDao.addAccountContact(account);
    }
    
    protected void notifyUpdated(Account2 entity)
    {
        // an account has been updated: update its identities
        IdentityDao identityDao = MMApp.instance.getService(IdentityDao.class);
        identityDao.updateIdentities(entity);
        // update accounts in memory
        MMApp.instance.loadAccounts(false);
    }
    
    /**
     * The remote store is reset first, then identities are deleted, then accounts reload without
     * the removed one.
     */
    protected void notifyDeleted(Account2 entity)
    {
        // an account has been deleted: clean up its associated records
        RemoteStore.resetStore(entity);
        // cleanup the associated identities
        IdentityDao identityDao = MMApp.instance.getService(IdentityDao.class);
        identityDao.deleteIdentities(entity);
        // reload accounts to remove the account
        MMApp.instance.loadAccounts(false);
    }
    
    protected void notifyColumnsUpdated(Account2 entity, String[] columns)
    {
        // the identities hold the account's names and signature: they are written with it
        IdentityDao identityDao = MMApp.instance.getService(IdentityDao.class);
        identityDao.updateIdentities(entity);
        // the stored account replaces the one in memory, e.g. once its setup is completed
        MMApp.instance.loadAccounts(false);
    }

    /**
     * Returns the primary account id. With no primary, the first enabled account from
     * getAllAccounts is promoted and written to the database. Returns 0 when neither exists.
     */
    public long getPrimaryAccountId()
    {
        // Limited to one row, so if several rows have primaryAccount=1, whichever the query
        // returns first is used.
        Account2 account = first(queryFiltered(true, "primaryAccount=1", null, null, null, "1"));
        
        // if there is no primary account, make the first enabled account the primary one
        if (account == null)
        {
            for (Account2 acct : getAllAccounts())
            {
                if (acct.isEnabled())
                {
                    account = acct;
                    // Persists the flag and reloads the in-memory accounts.
                    setPrimaryAccount(acct.getTypedId(), true);
                    break;
                }
            }
        }
        
        return account != null ? account.getTypedId() : 0L;
    }
    
    public void setPrimaryAccount(long accountId, boolean primary)
    {
        ContentValues values = new ContentValues();
        // Booleans are stored as 1 or 0, matching the primaryAccount=1 filter.
        values.put("primaryAccount", primary);
        database.update("account", values, "_id=?", new String[] { String.valueOf(accountId) });
        // Each setter reloads accounts so in-memory copies reflect the updated row.
        MMApp.instance.loadAccounts(false);
    }

    public void setSyncMarkerDate(long accountId, long markerDate)
    {
        ContentValues values = new ContentValues();
        values.put("syncMarkerDate", markerDate);
        database.update("account", values, "_id=?", new String[] { String.valueOf(accountId) });
        MMApp.instance.loadAccounts(false);
    }
    
    public void setNotifyNewMail(long accountId, boolean notify)
    {
        ContentValues values = new ContentValues();
        values.put("notifyNewMail", notify);
        database.update("account", values, "_id=?", new String[] { String.valueOf(accountId) });
        MMApp.instance.loadAccounts(false);
    }
    
    public Account2 getSetupIncompleteAccount()
    {
        // Returns the most recently created account whose setup is not completed, or none.
        return first(queryFiltered(true, "setupCompleted=0", null, "_id DESC", "1"));
    }
    
    public List<Account2> getAllAccounts()
    {
        return super.findAll();
    }
}
