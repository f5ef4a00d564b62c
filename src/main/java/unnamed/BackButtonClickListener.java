/*
 * Click handler that sends a view click to the thread activity's back handling, as if the back key
 * were pressed.
 */
package unnamed;

import android.view.View;

import com.brasarex.activity.MessageThreadActivity;

public class BackButtonClickListener implements View.OnClickListener {

    final MessageThreadActivity activity;

    public BackButtonClickListener(final MessageThreadActivity messageThreadActivity) { 
        activity = messageThreadActivity;
    }

    @Override
    public void onClick(final View view)
    {
        activity.onBackPressed();
    }

}
