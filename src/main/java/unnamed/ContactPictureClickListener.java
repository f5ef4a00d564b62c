/*
 * Handles taps on the picture beside the quick-compose box, and what it does depends on the
 * compose state. With text it sends the draft, with no text but a draft it discards the draft, and
 * with neither it opens the address-book entry of the account owner's own contact.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.brasarex.MMApp;

class ContactPictureClickListener implements View.OnClickListener {

    final MessageListFragment fragment;

    ContactPictureClickListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    //perform contact/send action
    @Override
    public void onClick(View view) {
        if (TextUtils.isEmpty(fragment.composeText.getText())) {
            if (fragment.draft != null) {  //no text composed -> discard draft
                fragment.presenter.discardDraft();
            } else {
                // Looks up the contact stored for the account's own email under the same account,
                // and its address-book id is appended to the contacts URI, so an id of 42 gives
                // the Contacts content URI ending in /42.
                ContactSummary owner = fragment.getComponent(ContactDao.class).getByAccountAndEmail(fragment.contact.getAccountId(), MMApp.instance.getAccount(fragment.contact.getAccountId()).getEmail());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(owner.getAddressBookId())));
                fragment.activity.startActivity(intent);
            }
        } else {  //send
            fragment.presenter.sendDraft();
        }
    }

}
