/*
 * Edits an account's signature in a rich text editor inside a retained dialog, with save and
 * cancel buttons handled by separate listeners that read its account id and editor. The account id
 * comes from setAccountId, or from saved state when it is not positive; the same key is written
 * back when instance state is saved. Closing the dialog in any way releases the editor helper and
 * finishes the host activity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.EditSignatureActivity;
import com.onegravity.rteditor.RTEditText;

public class SignatureDialog extends DialogFragment
{

    long accountId;
    final EditSignatureActivity activity;
    RTEditText editor;
    private RichTextManager editorHelper;
    private RichTextToolbar toolbar;

    public SignatureDialog(EditSignatureActivity editSignatureActivity)
    {
        activity = editSignatureActivity;
    }

    public void setAccountId(long accountId)
    {
        this.accountId = accountId;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setRetainInstance(true);
        // Restores the id only when none was set: 0 with a saved bundle holding 7 gives 7, while a
        // set id of 5 is kept.
        if(accountId <= 0L && savedInstanceState != null)
            accountId = savedInstanceState.getLong("com.appsropos.brasarex.EditSignatureActivity.account.id");
        Account2 account = MMApp.instance.getAccount(accountId);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.edit_signature_title);
        android.view.LayoutInflater layoutinflater = activity.getLayoutInflater();
        View view = layoutinflater.inflate(R.layout.dialog_signature, null);
        builder.setView(view);
        // When no account is found, the editor and helper stay null and the layout shows without
        // rich text setup.
        if(account != null)
        {
            RichTextApi richTextApi = new RichTextApi(getActivity(),
                    new RichTextProxy(getActivity()),
                    new RichTextMediaFactory(getActivity(), true));
            editorHelper = new RichTextManager(richTextApi, savedInstanceState);
            ViewGroup rteToolbarContainer = (ViewGroup) view.findViewById(R.id.rte_toolbar_container);
            toolbar = (RichTextToolbar) rteToolbarContainer.findViewById(R.id.rte_toolbar);
            // The toolbar is registered before the editor, and both go to the same helper.
            editorHelper.registerToolbar(rteToolbarContainer, toolbar);
            editor = (RTEditText) view.findViewById(R.id.message);
            editorHelper.registerEditor(editor, true);
            // The editor is loaded with the account's stored signature in rich text mode.
            editor.setRichTextEditing(true, account.getSignature());
            // The cursor starts at the beginning of the loaded signature.
            editor.setSelection(0);
        }
        builder.setPositiveButton(R.string.edit_signature_save, new SaveSignatureListener(this));
        builder.setNegativeButton(android.R.string.cancel, new CancelSignatureListener(this));
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
        super.onCancel(dialoginterface);
        activity.finish();
    }

    @Override
    public void onDismiss(DialogInterface dialoginterface)
    {
        // The helper exists only when an account was found, hence the null check.
        if(editorHelper != null)
            editorHelper.onDestroy(false);
        super.onDismiss(dialoginterface);
        activity.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(editorHelper != null)
            editorHelper.onSaveInstanceState(outState);
        // Written under the key read back in onCreateDialog, so a recreated dialog finds the same
        // account.
        outState.putLong("com.appsropos.brasarex.EditSignatureActivity.account.id", accountId);
    }
}
