/*
 * Shows a FolderChooserDialog for the account and folder type given in the intent extras, using
 * the delete-confirm layout as its host. If the intent or either extra is missing, it sets
 * RESULT_CANCELED and finishes without a dialog.
 */
package com.brasarex.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brasarex.R;

import unnamed.FolderChooserDialog;

/**
 * Shows a dialog for choosing a folder from a list.
 */
public class FolderChooserActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delete_confirm);

        if (getIntent() == null || !getIntent().hasExtra("folderChooserFolderType") || !getIntent().hasExtra("folderChooserAccountId")) {

            setResult(RESULT_CANCELED);
            finish();
        } else {

            // Both extras were checked above, so the defaults 4 and -1 apply only if an extra
            // holds a value of another type.
            int folderTypeToShow = getIntent().getIntExtra("folderChooserFolderType", 4);
            long accountId =  getIntent().getLongExtra("folderChooserAccountId", -1);
            showFolderChooser(accountId, folderTypeToShow);
        }
    }

    private void showFolderChooser(long accountId, int folderType) {
        FragmentManager fm = getFragmentManager();

        FolderChooserDialog deleteMailDialog = new FolderChooserDialog(this, accountId, folderType);
        deleteMailDialog.show(fm, "fragment_choose_folder");
    }

}
