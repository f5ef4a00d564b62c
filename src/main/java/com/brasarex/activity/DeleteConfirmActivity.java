/*
 * Handles a delete request from a notification, carrying either one message id or an array of ids
 * plus an account id. When the pref_delete_confirm preference is on (off when unset), a
 * DeleteConfirmDialog is shown for those ids. Otherwise the messages are deleted at once, the
 * account's notifications are cancelled and the activity finishes.
 */
package com.brasarex.activity;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.brasarex.R;
import com.brasarex.service.MessagingService;
import com.brasarex.service.NotificationService;

import unnamed.DeleteConfirmDialog;

/**
 * Delete confirmation activity.
 */
public class DeleteConfirmActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_confirm);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The single-id extra is checked first, so an intent carrying both extras is treated as a
        // single delete.
        if (getIntent().hasExtra("com.appsropos.brasarex.NotificationReceiver.message.id")) {
            if (sharedPreferences.getBoolean("pref_delete_confirm", false))
                showDeleteDialog(getIntent().getLongExtra("com.appsropos.brasarex.NotificationReceiver.account.id", -1), getIntent().getLongExtra("com.appsropos.brasarex.NotificationReceiver.message.id", -1));
            else {
                MessagingService.deleteMessages(getIntent().getLongExtra("com.appsropos.brasarex.NotificationReceiver.message.id", -1));
                NotificationService.cancelAccountNotifications(getIntent().getLongExtra("com.appsropos.brasarex.NotificationReceiver.account.id", -1));
                finish();
            }
        } else if (getIntent().hasExtra("com.appsropos.brasarex.NotificationReceiver.message.ids")){
            if (sharedPreferences.getBoolean("pref_delete_confirm", false))
                showDeleteDialog(getIntent().getLongExtra("com.appsropos.brasarex.NotificationReceiver.account.id", -1), getIntent().getLongArrayExtra("com.appsropos.brasarex.NotificationReceiver.message.ids"));
            else {
                MessagingService.deleteMessages(getIntent().getLongArrayExtra("com.appsropos.brasarex.NotificationReceiver.message.ids"));
                NotificationService.cancelAccountNotifications(getIntent().getLongExtra("com.appsropos.brasarex.NotificationReceiver.account.id", -1));
                finish();
            }
        }

    }

    /**
     * Varargs lets the single-id and array paths share this method. The dialog is shown through
     * the framework FragmentManager, not the support one.
     */
    private void showDeleteDialog(long accountId, long... messageIDs){
        FragmentManager fm = getFragmentManager();
        DeleteConfirmDialog deleteMailDialog = new DeleteConfirmDialog(this, accountId, messageIDs);
        deleteMailDialog.show(fm, "fragment_delete_confirm");
    }
}
