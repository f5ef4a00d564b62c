/*
 * Opens the recipients dialog for the fragment when the toolbar's recipient row is tapped, tagging
 * it so the fragment manager can find it.
 */
package unnamed;

import android.view.View;

class RecipientsClickListener implements View.OnClickListener {

    final MessageListFragment fragment;

    RecipientsClickListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    //popup recipient list dialog
    @Override
    public void onClick(View view) {
        new RecipientsDialogFragment(fragment).show(fragment.getFragmentManager(), "recepients_dialog");
    }

}
