/*
 * Handles the signature dialog's negative button by dismissing the dialog and finishing its host
 * activity, without writing any signature to the account.
 */
package unnamed;

import android.content.DialogInterface;

class CancelSignatureListener
    implements DialogInterface.OnClickListener
{

    final SignatureDialog dialog;

    CancelSignatureListener(SignatureDialog signatureDialog)
    {
        dialog = signatureDialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialog.dismiss();
        dialog.activity.finish();
    }
}
