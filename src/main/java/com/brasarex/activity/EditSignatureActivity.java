/*
 * Shows a SignatureDialog for the account id in the intent (-1 when the extra is missing), but
 * only with a paid license. Without one the activity finishes before any dialog appears.
 */
package com.brasarex.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brasarex.MMApp;
import com.brasarex.R;

import unnamed.SignatureDialog;

public class EditSignatureActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_signature);

        if (!MMApp.instance.hasPaidLicense()) {
            finish();
            return;
        }

        showEditSignatureDialog(getIntent().getLongExtra("com.appsropos.brasarex.EditSignatureActivity.account.id", -1));
    }

    private void showEditSignatureDialog(long accountId){
        FragmentManager fm = getFragmentManager();
        SignatureDialog signatureDialog = new SignatureDialog(this);
        // The account id is set before show so the dialog already has it when displayed.
        signatureDialog.setAccountId(accountId);
        signatureDialog.show(fm, "fragment_edit_signature");
    }


}
