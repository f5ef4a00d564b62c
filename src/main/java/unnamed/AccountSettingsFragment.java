/*
 * Shows and edits one mail account's settings. onCreate looks the account up by contactId through
 * MMApp, fills the name fields, switches and folder summaries, and makes this fragment the change
 * listener for the editable rows. Separate click listeners handle the server, resync, remove,
 * signature and folder rows. onPreferenceChange writes each accepted change through the
 * AccountTable service and returns false to keep the old value shown. contactId is the only state:
 * the click listeners read it, and it survives recreation through the saved state bundle. While
 * the fragment is resumed, the action bar shows the account's email address.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.SettingsActivity;

import java.util.Iterator;

public class AccountSettingsFragment extends PreferenceFragment
    implements android.preference.Preference.OnPreferenceChangeListener
{

    /**
     * Id of the account being edited; 0 until setContactId is called. On first creation it must be
     * set before onCreate, because onCreate looks the account up with it.
     */
    long contactId;

    public AccountSettingsFragment()
    {
    }

    public void setContactId(long l)
    {
        contactId = l;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Saved under the same key that onCreate reads, so the account id survives the fragment
        // being destroyed and rebuilt.
        bundle.putLong("settingsContactId", contactId);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        if(bundle != null)
        {
            long l = bundle.getLong("settingsContactId");
            // A stored id of 0 or less leaves the field as setContactId set it. This includes the
            // getLong default of 0 when the key is absent.
            if(l > 0L)
                contactId = l;
        }
        addPreferencesFromResource(R.xml.preference_account);
        Account2 account = MMApp.instance.getAccount(contactId);
        // An unknown id closes the hosting activity and skips all binding, so no preference below
        // is touched.
        if(account == null)
        {
            if(getActivity() != null)
                getActivity().finish();
            return;
        }
        EditTextPreference edittextpreference = (EditTextPreference)findPreference("pref_key_account_friendly_name");
        edittextpreference.setOnPreferenceChangeListener(this);
        // An empty friendly name leaves the preference's default text and summary. The outgoing
        // name below is shown whatever its value.
        if(!TextUtils.isEmpty(account.getFriendlyName()))
        {
            edittextpreference.setSummary(account.getFriendlyName());
            edittextpreference.setText(account.getFriendlyName());
        }
        edittextpreference = (EditTextPreference)findPreference("pref_key_account_outgoing_name");
        edittextpreference.setOnPreferenceChangeListener(this);
        edittextpreference.setSummary(account.getOutgoingName());
        edittextpreference.setText(account.getOutgoingName());
        SwitchPreference switchpreference = (SwitchPreference)findPreference("pref_key_account_notifications");
        switchpreference.setOnPreferenceChangeListener(this);
        switchpreference.setChecked(account.isNotifyNewMail());
        switchpreference = (SwitchPreference)findPreference("pref_key_account_primary");
        switchpreference.setOnPreferenceChangeListener(this);
        switchpreference.setChecked(account.isPrimaryAccount());
        switchpreference = (SwitchPreference)findPreference("pref_key_account_signature");
        Preference preference = findPreference("pref_key_account_signature_text");
        // Without a paid license the switch shows on, its change shows the purchase dialog, and the
        // text entry is not enabled here.
        switchpreference.setOnPreferenceChangeListener(this);
        if(MMApp.instance.hasPaidLicense())
        {
            switchpreference.setChecked(account.getSignatureUse());
            preference.setEnabled(true);
            preference.setOnPreferenceClickListener(new SignaturePreferenceClickListener(this));
        } else
        {
            switchpreference.setChecked(true);
        }
        switchpreference = (SwitchPreference)findPreference("pref_key_account_save_sent");
        switchpreference.setOnPreferenceChangeListener(this);
        // The switch means "save to sent", while the account stores the negation. The value is
        // inverted here and again in onPreferenceChange.
        boolean flag;
        if(!account.isDontSaveToSent())
            flag = true;
        else
            flag = false;
        switchpreference.setChecked(flag);
        // Fills the six folder rows. onActivityResult calls it again after a successful folder
        // change.
        bindAccountPrefs(account);
        findPreference("pref_key_account_server").setOnPreferenceClickListener(new ServerPreferenceClickListener(this));
        findPreference("pref_key_account_resync").setOnPreferenceClickListener(new ResyncPreferenceClickListener(this));
        findPreference("pref_key_account_remove").setOnPreferenceClickListener(new RemoveAccountClickListener(this));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The account is looked up again rather than cached. A missing account leaves the title
        // unchanged.
        Account2 account = MMApp.instance.getAccount(contactId);
        if(account != null)
            ((SettingsActivity)getActivity()).getSupportActionBar().setTitle(account.getEmail());
    }

    @Override
    public void onPause()
    {
        // Restores the generic settings title that onResume replaced.
        super.onPause();
        ((SettingsActivity)getActivity()).getSupportActionBar().setTitle(R.string.action_settings);
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        super.onActivityResult(i, j, intent);
        // -1 is Activity.RESULT_OK. Only a successful result for request code 1 rebinds the folder
        // rows, and it rereads the account so that newly saved names show up.
        if(j == -1 && i == 1)
            bindAccountPrefs(MMApp.instance.getAccount(contactId));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj)
    {
        // Each key is tested in turn. A change is accepted unless an early return false rejects
        // it; when rejected, the preference keeps its old value.
        String s = preference.getKey();
        AccountTable accounttable = MMApp.instance.getService(AccountTable.class);
        Account2 account = MMApp.instance.getAccount(contactId);
        if("pref_key_account_friendly_name".equals(s))
        {
            account.setFriendlyName((String)obj);
            accounttable.update(account);
            ((EditTextPreference)preference).setSummary((String)obj);
            // After the rename is saved, event type 27 is broadcast on the local broadcast bus.
            Intent intent = new Intent("com.appsropos.brasarex.service.ContactsService.ACTION_CONTACT_EVENT");
            intent.putExtra("com.appsropos.brasarex.service.ContactsService.EXTRA_EVENT_TYPE", 27);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        // An empty outgoing name is rejected before anything is saved.
        if("pref_key_account_outgoing_name".equals(s) && TextUtils.isEmpty((String)obj))
            return false;
        if("pref_key_account_outgoing_name".equals(s))
        {
            account.setOutgoingName((String)obj);
            accounttable.update(account);
            ((EditTextPreference)preference).setSummary((String)obj);
        }
        // Notifications are written by account id with a dedicated AccountTable call, not through
        // a whole-record update.
        if("pref_key_account_notifications".equals(s))
            accounttable.setNotifyNewMail(contactId, Boolean.TRUE.equals(obj));
        if("pref_key_account_signature".equals(s))
            if(MMApp.instance.hasPaidLicense())
            {
                boolean flag1 = Boolean.TRUE.equals(obj);
                account.setSignatureUse(flag1);
                accounttable.update(account);
                // The signature text row is enabled or disabled to follow the switch.
                findPreference("pref_key_account_signature_text").setEnabled(flag1);
            } else
            {
                // Without a license nothing is saved, and the false return keeps the switch as it
                // was.
                BillingHelper.showPurchaseDialog(getActivity());
                return false;
            }
        if("pref_key_account_primary".equals(s))
            if(Boolean.TRUE.equals(obj))
            {
                // Switching on: this account is made primary first. Then each other account that
                // the list reports as primary is cleared.
                accounttable.setPrimaryAccount(account.getTypedId().longValue(), true);
                for(Account2 account2 : MMApp.instance.getAccountList())
                {
                    if(!account2.getTypedId().equals(account.getTypedId()) && account2.isPrimaryAccount())
                        accounttable.setPrimaryAccount(account2.getTypedId().longValue(), false);
                }
            } else
            {
                // hand the primary flag to another account that is not primary yet
                Iterator<Account2> iterator = MMApp.instance.getAccountList().iterator();
                Account2 other;
                // Switching off: pick the first account in the list that is neither this one nor
                // already primary. Example: with A (this, primary), B and C, B becomes primary;
                // with A alone there is no candidate.
                do
                {
                    if(!iterator.hasNext())
                    {
                        other = null;
                        break;
                    }
                    other = iterator.next();
                } while(other.getTypedId().equals(account.getTypedId()) || other.isPrimaryAccount());
                // With no candidate the change is rejected, so the switch stays on and nothing is
                // written.
                if(other == null)
                    return false;
                // The old primary is cleared before the new one is set.
                accounttable.setPrimaryAccount(account.getTypedId().longValue(), false);
                accounttable.setPrimaryAccount(other.getTypedId().longValue(), true);
            }
        if("pref_key_account_save_sent".equals(s))
        {
            account.setDontSaveToSent(!Boolean.TRUE.equals(obj));
            accounttable.update(account);
        }
        return true;
    }

    /**
     * Gives each folder row a click listener that carries its folder type: 1 inbox, 2 sent, 3
     * drafts, 4 archive, 5 trash, 6 spam. This is the same numbering that
     * FolderChooserClickListener switches on. The row's summary shows the current folder name.
     */
    private void bindAccountPrefs(Account2 account)
    {
        String as[] = new String[6];
        as[0] = "pref_key_account_inbox";
        as[1] = "pref_key_account_sent";
        as[2] = "pref_key_account_drafts";
        as[3] = "pref_key_account_archive";
        as[4] = "pref_key_account_trash";
        as[5] = "pref_key_account_spam";
        // i is the folder type of the current key and must stay in step with the order of the
        // array.
        int i = 1;
        for(String s : as)
        {
            Preference preference = findPreference(s);
            preference.setOnPreferenceClickListener(new FolderChooserClickListener2(this, i));
            switch(i)
            {
            case 1:
                preference.setSummary(account.getInboxFolderName());
                break;
            case 2:
                // If the account has no such folder, the row's summary is left as it was.
                if(account.hasSentFolder())
                    preference.setSummary(account.getSentFolderName());
                break;
            case 3:
                if(account.hasDraftsFolder())
                    preference.setSummary(account.getDraftsFolderName());
                break;
            case 4:
                if(account.hasArchiveFolder())
                {
                    String s1;
                    // The device-only archive marker is shown as an empty summary instead of its
                    // internal name.
                    if("$MM_ARCHIVE".equals(account.getArchiveFolderName()))
                        s1 = "";
                    else
                        s1 = account.getArchiveFolderName();
                    preference.setSummary(s1);
                }
                break;
            case 5:
                if(account.hasTrashFolder())
                    preference.setSummary(account.getTrashFolderName());
                break;
            case 6:
                if(account.hasSpamFolder())
                    preference.setSummary(account.getSpamFolderName());
                break;
            default:
                break;
            }
            i++;
        }
    }

    /**
     * Starts a RemoveAccountTask built from this fragment, account id l and flag.
     */
    final void setAccountPrimaryAsync(long l, boolean flag)
    {
        (new RemoveAccountTask(this, l, flag)).execute(new Void[0]);
    }
}
