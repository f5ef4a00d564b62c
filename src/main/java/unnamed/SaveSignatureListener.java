package unnamed;

import android.content.DialogInterface;

import com.brasarex.MMApp;

class SaveSignatureListener
    implements DialogInterface.OnClickListener
{

    final SignatureDialog dialog;

    SaveSignatureListener(SignatureDialog signatureDialog)
    {
        dialog = signatureDialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        Account2 account = MMApp.instance.getAccount(dialog.accountId);
        // The editor's HTML already comes in paragraph elements. The account is
        // written before the dialog closes.
        if(account != null)
        {
            account.setSignature(dialog.editor.getText(RichTextFormat.HTML));
            MMApp.instance.getService(AccountTable.class).update(account);
        }
        dialog.dismiss();
        dialog.activity.finish();
    }
}
