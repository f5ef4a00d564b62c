/*
 * Filters and draws recipient suggestions for the token fields. keepObject keeps a recipient when
 * its email, or its name, starts with the typed text, comparing both in lower case. getView fills
 * a recipient_token_dropdown row with the name and the email.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasarex.R;
import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.List;
import java.util.Locale;

class RecipientSuggestAdapter extends FilteredArrayAdapter<Recipient> {


    /**
     * The ContactsLoadTask that built this adapter.
     */
    final ContactsLoadTask parent;

    RecipientSuggestAdapter(ContactsLoadTask parent, Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.parent = parent;
    }

    @Override
    protected boolean keepObject(Recipient object, String filter) {
        filter = filter.toLowerCase(Locale.getDefault());
        String email = object.getEmail().toLowerCase(Locale.getDefault());
        // A null name just fails the second test; the email is lower-cased with no null check, so
        // each recipient needs an email.
        return email.startsWith(filter)
                || (object.getName() != null && object.getName().toLowerCase(Locale.getDefault()).startsWith(filter));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout contactLayout;

        if (convertView == null || !(convertView instanceof LinearLayout)) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contactLayout = (RelativeLayout) inflater.inflate(R.layout.recipient_token_dropdown, parent, false);
        } else {
            contactLayout = (RelativeLayout) convertView;
        }

        // text1 shows the name and text2 the email.
        Recipient recipient = getItem(position);

        ((TextView) contactLayout.findViewById(android.R.id.text1)).setText(recipient.getName());
        ((TextView) contactLayout.findViewById(android.R.id.text2)).setText(recipient.getEmail());
        return contactLayout;
    }

}
