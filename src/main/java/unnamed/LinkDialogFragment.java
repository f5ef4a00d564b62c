/*
 * Shows a dialog for creating or editing a link. newInstance stores the link text and address in
 * the arguments bundle, and onCreateDialog reads them back to prefill two text fields and adds OK,
 * cancel and, when an address was given, remove buttons. applyLink validates the typed address as
 * a URL or email, normalizes it and posts a LinkSelectionEvent on the default EventBus. Cancelling
 * posts such an event with no link.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class LinkDialogFragment extends DialogFragment {
    /**
     * Both validators are static, so one instance of each is shared by every dialog.
     */
    private static final UrlValidator urlValidator = new UrlValidator(3L);
    private static final EmailValidator emailValidator = EmailValidator.getInstance(false);

    public LinkDialogFragment() {
    }

    /**
     * The keys written here must match the ones onCreateDialog reads back; a null text or address
     * is stored as null.
     */
    public static LinkDialogFragment newInstance(String text, String address) {
        LinkDialogFragment res = new LinkDialogFragment();
        Bundle args = new Bundle();
        args.putString("link_text", text);
        args.putString("link_address", address);
        res.setArguments(args);
        return res;
    }

    @SuppressLint({"InflateParams"})
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        View dialog = LayoutInflater.from(activity).inflate(LayoutIds.rte_link, null);
        Bundle args = this.getArguments();
        String address = args.getString("link_address");
        // Prefilled value used when no address is given or when encoding or parsing the address
        // throws.
        String displayAddress = "http://";
        if(address != null && !address.isEmpty()) {
            try {
                Uri uri = Uri.parse(UrlUtil.encode(address));
                // For a mailto link only the part after the scheme is shown, so the user edits the
                // bare address; applyLink adds the prefix back.
                displayAddress = this.isMailto(address) ? uri.getSchemeSpecificPart() : uri.toString();
            } catch (Exception ignored) {
                ;
            }
        }

        TextView addressView = (TextView)dialog.findViewById(LinkViewIds.linkURL);
        if(displayAddress != null) {
            addressView.setText(displayAddress);
        }

        String text = args.getString("link_text");
        TextView textView = (TextView)dialog.findViewById(LinkViewIds.linkText);
        if(text != null) {
            textView.setText(text);
        }

        // Not cancelable, so the back key and outside touches do not close the dialog. The cancel
        // listener receives the address as displayed at creation.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(RteStringIds.rte_create_a_link)
                .setView(dialog).setCancelable(false).setPositiveButton(android.R.string.ok,
                new PositiveClickListener(this, addressView, textView))
                .setNegativeButton(android.R.string.cancel, new NegativeClickListener(this, displayAddress));
        // Remove is offered whenever an address argument exists, even an empty one, since only
        // null is checked.
        if(address != null) {
            builder.setNeutralButton(RteStringIds.rte_remove_action, new RemoveLinkClickListener(this));
        }

        return builder.create();
    }

    /**
     * Either posts the link and dismisses the dialog, or leaves it open with an error on the
     * address field. Validity is judged on the trimmed address, while hasText checks the untrimmed
     * field.
     */
    final void applyLink(DialogInterface dialog, TextView addressView, TextView textView) {
        String address = addressView.getText().toString().trim();
        boolean emailAddress = emailValidator.isValid(address);
        boolean isUrl = urlValidator.isValid(address);
        if(this.hasText(addressView) && (isUrl || emailAddress)) {
            String finalAddress = UrlUtil.normalize(address);
            // An address that passes the email check gets a mailto: prefix unless normalization
            // already produced one, mirroring how onCreateDialog strips it.
            if(emailAddress && !this.isMailto(finalAddress)) {
                finalAddress = "mailto:" + finalAddress;
            }

            String text = textView.getText().toString();
            // An empty link text falls back to the trimmed address as typed, before normalization
            // or the mailto: prefix.
            if(text.length() == 0) {
                text = address;
            }

            // The flag is false here, while onCancel posts true with a null link.
            EventBus.getDefault().post(
                    new LinkSelectionEvent(this, new LinkInfo(text, finalAddress), false));
            // Any exception from dismissal is swallowed, because the event has already been
            // posted.
            try {
                dialog.dismiss();
            } catch (Exception ex) {
            }

        } else {
            String err = this.getString(RteStringIds.rte_invalid_link, address);
            addressView.setError(err);
        }
    }

    private boolean isMailto(String address) {
        // Case-insensitive prefix check; null yields false.
        return address != null && address.toLowerCase(Locale.getDefault()).startsWith("mailto:");
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        EventBus bus = EventBus.getDefault();
        LinkSelectionEvent event = new LinkSelectionEvent(this, null, true);
        bus.post(event);
    }

    private boolean hasText(TextView v) {
        return v.getText() != null && v.getText().length() > 0;
    }
}
