/*
 * Deletes an account's messages and contacts on a background thread while a determinate progress
 * dialog tracks the work. With removeAccount true, it also hands the primary flag to another
 * account, deletes the folders and the account row, then schedules the launcher activity and kills
 * the process. With false, it keeps the account, resets its sync marker to -1, sends a local
 * contact-event broadcast and starts an account sync. The untyped AsyncTask callbacks forward to
 * typed methods that share the dialog and the progress total.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.ContactsActivity;
import com.brasarex.service.MessagingService;

import java.util.Iterator;

class RemoveAccountTask extends AsyncTask {
    private final long accountId;
    /**
     * True deletes the account itself; false only clears its data and resyncs it.
     */
    private final boolean removeAccount;
    final AccountSettingsFragment owner;
    /**
     * Created in onPreExecute. updateProgress and onRemoveFinished use it afterwards.
     */
    private ProgressDialog progressDialog;
    final MessageDao messageStore;
    final ContactDao contactStore;
    /**
     * Messages plus contacts, counted before work starts. Progress is published as work remaining,
     * measured down from this total.
     */
    private int progressTotal;

    RemoveAccountTask(AccountSettingsFragment accountsettingsfragment, long l, boolean flag)
    {
        super();
        owner = accountsettingsfragment;
        progressDialog = null;
        messageStore = MMApp.instance.getService(MessageDao.class);
        contactStore = MMApp.instance.getService(ContactDao.class);
        progressTotal = 0;
        accountId = l;
        removeAccount = flag;
    }

    protected void onPreExecute()
    {
        progressDialog = new ProgressDialog(owner.getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(1);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(owner.getActivity().getString(R.string.pref_account_removing));
        // The long sum is cast to int. The maximum is total plus one. For example, 30 messages and
        // 20 contacts give a total of 50 and a maximum of 51.
        progressTotal = (int)(messageStore.countByAccount(accountId) + contactStore.countContacts(accountId));
        progressDialog.setProgress(0);
        progressDialog.setMax(progressTotal + 1);
        progressDialog.show();
    }

    protected void updateProgress(Integer ainteger[])
    {
        // Turns remaining work into work done. For example, a total of 50 with 40 remaining shows
        // 10.
        progressDialog.setProgress(progressTotal - ainteger[0].intValue());
    }

    protected Void removeAccountData(Void avoid[])
    {
        Thread.currentThread().setName("PATask");
        Account2 account = null;
        AccountTable accountTable = MMApp.instance.getService(AccountTable.class);
        if(removeAccount)
        {
            // hand the primary flag to the first other non-primary account
            if(MMApp.instance.getAccount(accountId).isPrimaryAccount())
            {
                Iterator iterator = MMApp.instance.getAccountList().iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    Account2 account1 = (Account2)iterator.next();
                    // Skips the account being removed and any account already primary. If none
                    // qualifies, no account is made primary.
                    if(account1.getTypedId().equals(Long.valueOf(accountId)) || account1.isPrimaryAccount())
                        continue;
                    account = account1;
                    break;
                } while(true);
                if(account != null)
                {
                    account.setPrimaryAccount(true);
                    accountTable.update(account);
                }
            }
            FolderDao folderDao = MMApp.instance.getService(FolderDao.class);
            // The for header itself deletes each folder, before any message is touched.
            for(Iterator iterator1 = folderDao.getAllFolders(accountId).iterator(); iterator1.hasNext(); folderDao.delete((Folder)iterator1.next()));
        }
        // Starting one below the total makes the bar show one step done before any deletion.
        int i = progressTotal - 1;
        publishProgress(new Integer[] {
                Integer.valueOf(i)
        });
        Iterator iterator2 = messageStore.listByAccount(accountId).iterator();
        do
        {
            if(!iterator2.hasNext())
                break;
            MailMessage mailMessage = (MailMessage)iterator2.next();
            messageStore.delete(mailMessage);
            i--;
            // Reports only on multiples of ten. For example, from 49 with 30 messages it publishes
            // 40, 30 and 20.
            if(i % 10 == 0)
                publishProgress(new Integer[] {
                        Integer.valueOf(i)
                });
        } while(true);
        Iterator iterator3 = contactStore.getAllContactsForAccount(accountId).iterator();
        do
        {
            if(!iterator3.hasNext())
                break;
            ContactSummary contactSummary = (ContactSummary)iterator3.next();
            contactStore.delete(contactSummary);
            // i can go below zero because counting began at total minus one. Continuing the
            // example, 20 contacts take i from 19 to -1, publishing 10 and 0.
            if(--i != 0 && i % 10 != 0)
                continue;
            publishProgress(new Integer[] {
                    Integer.valueOf(i)
            });
        } while(true);
        if(!removeAccount)
        {
            // Without removal the account row stays, and its sync marker is reset to -1 before the
            // sync started in onRemoveFinished.
            Account2 account2 = (Account2)accountTable.findById(Long.valueOf(accountId));
            account2.setSyncMarkerDate(-1L);
            accountTable.update(account2);
        } else
        {
            // The account row is deleted last, after its folders, messages and contacts.
            accountTable.deleteById(Long.valueOf(accountId));
        }
        return null;
    }

    protected void onRemoveFinished(Void void1)
    {
        progressDialog.dismiss();
        if(removeAccount)
        {
            // schedule a relaunch of the app, then end this process
            Intent intent = new Intent(MMApp.instance, ContactsActivity.class);
            intent.addFlags(0x24000000);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            PendingIntent pendingIntent = PendingIntent.getActivity(MMApp.instance, 0x67932, intent, 0x10000000);
            ((AlarmManager)MMApp.instance.getSystemService("alarm")).set(1, 100L + System.currentTimeMillis(), pendingIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        } else
        {
            // Sends a local broadcast with the contact event action and event type 28, then starts
            // a sync of the cleared account with false.
            Intent intent1 = new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_CONTACT_EVENT");
            intent1.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", 28);
            LocalBroadcastManager.getInstance(owner.getActivity()).sendBroadcast(intent1);
            MessagingService.startAccountSync(accountId, false);
        }
    }

    protected Object doInBackground(Object aobj[])
    {
        return removeAccountData((Void[])aobj);
    }

    protected void onProgressUpdate(Object aobj[])
    {
        updateProgress((Integer[])aobj);
    }

    protected void onPostExecute(Object obj)
    {
        onRemoveFinished((Void)obj);
    }
}
