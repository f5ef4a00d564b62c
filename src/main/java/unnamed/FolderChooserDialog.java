/*
 * Lets the user pick which of an account's folders fills one role, given by a type code from 1 to
 * 6 that selects the inbox, sent, drafts, archive, trash or spam strings. It lists the account's
 * folders minus those configured for the other five roles, shows a toast explaining the choice,
 * and hands the list to a click listener. Cancelling sets result 0, RESULT_CANCELED, before
 * finishing the host activity, and any dismissal also finishes it.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.FolderChooserActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FolderChooserDialog extends DialogFragment
{

    final FolderChooserActivity activity;
    int folderType;
    Account2 account;

    public FolderChooserDialog(FolderChooserActivity folderChooserActivity, long accountId, int folderType)
    {
        activity = folderChooserActivity;
        this.folderType = folderType;
        // The account is looked up once, when the dialog is built; the folder query and
        // getOtherFolderNames read it.
        account = MMApp.instance.getAccount(accountId);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        setRetainInstance(true);
        String title = "";
        String message = "";
        // Any other type leaves both strings empty, so the dialog gets an empty title and the
        // toast shows nothing.
        switch(folderType)
        {
            case 1:
                title = getString(R.string.folder_chooser_title_inbox);
                message = getString(R.string.folder_chooser_message_inbox);
                break;

            case 2:
                title = getString(R.string.folder_chooser_title_sent);
                message = getString(R.string.folder_chooser_message_sent);
                break;

            case 3:
                title = getString(R.string.folder_chooser_title_drafts);
                message = getString(R.string.folder_chooser_message_drafts);
                break;

            case 4:
                title = getString(R.string.folder_chooser_title_archive);
                message = getString(R.string.folder_chooser_message_archive);
                break;

            case 5:
                title = getString(R.string.folder_chooser_title_trash);
                message = getString(R.string.folder_chooser_message_trash);
                break;

            case 6:
                title = getString(R.string.folder_chooser_title_spam);
                message = getString(R.string.folder_chooser_message_spam);
                break;
        }
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, message, 1).show();
        List folders = new ArrayList();
        List<String> otherFolders = getOtherFolderNames(folderType);
        // For archive, a name-only folder is put at index 0 for the device-only option, which only
        // the archive has.
        if(4 == folderType)
        {
            Folder folder = new Folder();
            folder.setName(getString(R.string.folder_chooser_archive_device_only));
            folders.add(folder);
        }
        // A folder is listed when its name matches no other role's configured name; the folder
        // already set for this role stays in, since its name is not excluded.
        for(Iterator<Folder> iterator = MMApp.instance.getService(FolderDao.class).getAllFolders(account.getTypedId().longValue()).iterator(); iterator.hasNext();)
        {
            Folder folder1 = iterator.next();
            if(!otherFolders.contains(folder1.getName()))
                folders.add(folder1);
        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, folders);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Back presses and outside touches do not cancel it, and the listener is given this same
        // list in adapter order, the archive's extra entry at index 0 included.
        builder.setTitle(title).setCancelable(false).setAdapter(adapter, new FolderChooserClickListener(this, folders));
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
        super.onCancel(dialoginterface);
        // Result 0 lets the caller tell a cancel apart from a chosen folder.
        activity.setResult(0);
        activity.finish();
    }

    @Override
    public void onDismiss(DialogInterface dialoginterface)
    {
        super.onDismiss(dialoginterface);
        activity.finish();
    }

    /**
     * Collects the configured names of the five roles other than i. Example: for i = 2 the sent
     * name is left out, so the current sent folder can be picked again while the inbox, drafts,
     * trash, archive and spam names are excluded.
     */
    private List<String> getOtherFolderNames(int i)
    {
        List<String> folderNames = new ArrayList<>();
        if(i != 1)
            folderNames.add(account.getInboxFolderName());
        if(i != 2)
            folderNames.add(account.getSentFolderName());
        if(i != 3)
            folderNames.add(account.getDraftsFolderName());
        if(i != 5)
            folderNames.add(account.getTrashFolderName());
        if(i != 4)
            folderNames.add(account.getArchiveFolderName());
        if(i != 6)
            folderNames.add(account.getSpamFolderName());
        return folderNames;
    }
}
