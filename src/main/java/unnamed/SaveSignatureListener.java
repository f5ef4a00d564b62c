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
        Account account = MMApp.instance.getAccount(dialog.accountId);
        // The editor's HTML is wrapped in one paragraph element before it is saved. The account is
        // written before the dialog closes.
        account.setSignature("<p>" + dialog.editor.a(RichTextFormat.HTML) + "</p>");
        MMApp.instance.getService(AccountTable.class).update(account);
        dialog.dismiss();
        dialog.activity.finish();
    }
}
