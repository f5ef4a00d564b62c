/*
 * Applies the folder picked in a folder chooser dialog to its account. The click index selects
 * from the folder list the dialog was built with, and the dialog's folderType decides which
 * account folder changes. For inbox, sent and drafts, the sync flag moves from the old folder to
 * the new one. Then the account is saved, the hosting activity gets an OK result, and both the
 * dialog and the activity close.
 */
package unnamed;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.brasarex.MMApp;
import com.brasarex.R;

import java.util.List;

class FolderChooserClickListener implements DialogInterface.OnClickListener {
    final FolderChooserDialog dialog;
    private final List folders;

    FolderChooserClickListener(FolderChooserDialog folderChooserDialog, List list) {
        dialog = folderChooserDialog;
        folders = list;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        // Rereads the account by id, so the saved record starts from the stored state and not from
        // the copy the dialog was opened with.
        dialog.account = MMApp.instance.getAccount(dialog.account.getTypedId().longValue());
        FolderDao folderdao = MMApp.instance.getService(FolderDao.class);
        switch (dialog.folderType) {
            case 1:
                // Example for inbox: going from INBOX to Work marks INBOX unsynced, renames, then
                // marks Work synced. Picking the same folder again ends with it synced.
                setFolderSynced(folderdao, dialog.account.getInboxFolderName(), false);
                dialog.account.setInboxFolderName(((Folder)folders.get(i)).getName());
                setFolderSynced(folderdao, dialog.account.getInboxFolderName(), true);
                break;
            case 2:
                setFolderSynced(folderdao, dialog.account.getSentFolderName(), false);
                dialog.account.setSentFolderName(((Folder)folders.get(i)).getName());
                setFolderSynced(folderdao, dialog.account.getSentFolderName(), true);
                break;
            case 3:
                setFolderSynced(folderdao, dialog.account.getDraftsFolderName(), false);
                dialog.account.setDraftsFolderName(((Folder)folders.get(i)).getName());
                setFolderSynced(folderdao, dialog.account.getDraftsFolderName(), true);
                break;
            case 4:
                // the first entry stands for the archive kept on the device only
                if(i == 0)
                {
                    dialog.account.setArchiveFolderName("$MM_ARCHIVE");
                    // Toast duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(dialog.activity, dialog.getString(R.string.folder_chooser_selected_archive_device_only), 1).show();
                } else
                {
                    dialog.account.setArchiveFolderName(((Folder)folders.get(i)).getName());
                    Toast.makeText(dialog.activity, dialog.getString(R.string.folder_chooser_selected_archive,
                        ((Folder)folders.get(i)).getName()
                    ), 1).show();
                }
                break;
            case 5:
                // Trash and spam only change the name; no folder's sync flag is touched.
                dialog.account.setTrashFolderName(((Folder)folders.get(i)).getName());
                break;
            case 6:
                dialog.account.setSpamFolderName(((Folder)folders.get(i)).getName());
                break;
            default:
                break;
        }
        MMApp.instance.getService(AccountTable.class).update(dialog.account);
        // -1 is Activity.RESULT_OK.
        dialog.activity.setResult(-1);
        dialog.dismiss();
        dialog.activity.finish();
    }

    /**
     * Looks the folder up by name within this account. An empty name, or a name with no stored
     * folder, is skipped.
     */
    private void setFolderSynced(FolderDao folderdao, String s, boolean flag)
    {
        if(!TextUtils.isEmpty(s))
        {
            Folder folder = folderdao.getFolderByName(dialog.account.getTypedId().longValue(), s);
            if(folder != null)
            {
                folder.setSynced(flag);
                folderdao.update(folder);
            }
        }
    }
}
