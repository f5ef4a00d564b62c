/*
 * Renders each row of the account chooser with a generated avatar, the account's email address and
 * a display name. getView reuses a recycled row only when it is a LinearLayout, and otherwise
 * inflates list_item_account. The display name falls back to the outgoing name when the friendly
 * name is empty, and that same name is used to generate the avatar.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.brasarex.MMApp;
import com.brasarex.R;

import java.util.List;

class AccountAdapter extends ArrayAdapter<Account2> {
    /**
     * The dialog fragment that owns this adapter; its resources are used to wrap the avatar bitmap
     * in a drawable.
     */
    final AccountChooserDialogFragment parent;

    AccountAdapter(AccountChooserDialogFragment fragment, Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.parent = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout itemLayout;
        // A recycled view of any other class is inflated afresh, because the cast below needs a
        // LinearLayout.
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemLayout = (LinearLayout) inflater.inflate(R.layout.list_item_account, parent, false);
        } else {
            itemLayout = (LinearLayout) convertView;
        }

        Account2 account = getItem(position);
        // Example: an account with friendly name "" and outgoing name "Work" shows "Work" under
        // its address, and its avatar is generated from "Work".
        String friendlyName = TextUtils.isEmpty(account.getFriendlyName()) ? account.getOutgoingName() : account.getFriendlyName();
        ((RoundedImageView) itemLayout.findViewById(R.id.contact_picture)).setImageDrawable(new BitmapDrawable(this.parent.getResources(),
                MMApp.instance.getAvatarGenerator().getAvatar(
                        new EmailAddress(account.getEmail(), friendlyName))));
        ((TextView) itemLayout.findViewById(android.R.id.text1)).setText(account.getEmail());
        ((TextView) itemLayout.findViewById(android.R.id.text2)).setText(friendlyName);
        return itemLayout;
    }
}
