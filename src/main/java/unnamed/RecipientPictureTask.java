/*
 * Loads the recipient picture for the quick-compose toolbar off the main thread, then shows it
 * with a recipient count. The background step chooses whom to show: the first draft recipient in
 * To, Cc, then Bcc that has a stored contact for the account, otherwise the last recipient
 * address, otherwise the thread contact, which is also written into an empty draft's To list. It
 * uses a stored contact photo or a generated avatar, and the main-thread step makes the picture
 * visible and sets a "+n" badge for extra recipients.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.brasarex.MMApp;
import com.brasarex.R;

class RecipientPictureTask extends AsyncTask<Void, Void, BitmapDrawable> {

    final MessageListFragment fragment;

    RecipientPictureTask(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    protected BitmapDrawable loadPicture(Void... params) {
        // Names the pool thread so this work can be recognised among executor threads.
        Thread.currentThread().setName("RCTask");
        final Object pictureContact = findContact();
        // findContact returns either a ContactSummary or an EmailAddress, and the instanceof
        // checks split the result into those two cases.
        final ContactSummary contact = pictureContact instanceof ContactSummary ? (ContactSummary) pictureContact : null;
        final EmailAddress address = pictureContact instanceof EmailAddress ? (EmailAddress) pictureContact : null;
        BitmapDrawable bitmap;
        if (contact != null) {
            // A stored picture is decoded; without one, an avatar is generated from the contact's
            // email and name.
            if (contact.getContactPicture() != null) {
                bitmap = new BitmapDrawable(fragment.activity.getResources(), BitmapUtils.decodeBitmap(contact.getContactPicture()));
            } else {
                bitmap = new BitmapDrawable(fragment.activity.getResources(), MMApp.instance.getAvatarGenerator().getAvatar(new EmailAddress(contact.getEmail(), contact.getContactName())));
            }
        } else {
            bitmap = new BitmapDrawable(fragment.activity.getResources(), MMApp.instance.getAvatarGenerator().getAvatar(address));
        }
        return bitmap;
    }

    protected void showPicture(BitmapDrawable bitmap) {
        ((RoundedImageView) fragment.recipientsView.findViewById(R.id.contact_picture_recipients)).setVisibility(View.VISIBLE);
        ((RoundedImageView) fragment.recipientsView.findViewById(R.id.contact_picture_recipients)).setImageDrawable(bitmap);
        // Without a draft one recipient is assumed, so no badge appears. With 4 recipients the
        // badge reads +3, because the first recipient is the picture.
        final int recepients = fragment.draft == null ? 1 : fragment.draft.getTotalRecipients();
        if (recepients > 1) {
            ((TextView) fragment.recipientsView.findViewById(R.id.recepient_count_recipients)).setVisibility(View.VISIBLE);
            ((TextView) fragment.recipientsView.findViewById(R.id.recepient_count_recipients)).setText("+" + (recepients - 1));
        } else {
            ((TextView) fragment.recipientsView.findViewById(R.id.recepient_count_recipients)).setVisibility(View.INVISIBLE);
            ((TextView) fragment.recipientsView.findViewById(R.id.recepient_count_recipients)).setText(null);
        }
    }

    // First recipient with a known contact, else the last recipient address, else the thread contact
    private Object findContact() {
        if (fragment.draft != null) {
            Object pictureContact = null;
            long accountId = fragment.contact.getAccountId();
            ContactDao dao = MMApp.instance.getService(ContactDao.class);
            // Scans To, Cc and Bcc in that order; a list that is null or empty is skipped.
            for (EmailAddress[] addresses : new EmailAddress[][]{fragment.draft.getTo(), fragment.draft.getCc(), fragment.draft.getBcc()}) {
                if (addresses != null && addresses.length > 0) {
                    for (EmailAddress addr : addresses) {
                        ContactSummary to = dao.getByAccountAndEmail(accountId, addr.getAddress());
                        if (to != null) {
                            return to;
                        }
                        // Each address without a stored contact overwrites pictureContact, so the
                        // last unmatched address wins: with recipients A then B and no contacts, B
                        // is shown.
                        pictureContact = addr;
                    }
                }
            }
            if (pictureContact == null) {
                // With no recipients at all, the draft's To is set to the thread contact, changing
                // the draft on this background thread.
                fragment.draft.setTo(new EmailAddress[]{new EmailAddress(fragment.contact.getEmail(), fragment.contact.getContactName())});
                pictureContact = fragment.contact;
            }
            return pictureContact;
        }
        // Without a draft, the thread contact is shown.
        return fragment.contact;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        return loadPicture(params);
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        showPicture(drawable);
    }

}
