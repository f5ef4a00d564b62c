/*
 * Contract for the pager's message pages: take a message, react to broadcasts, handle back
 * presses.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public interface MessageFragment {

    public void setMessage(MailMessage message);
    
    public void handleBroadcast(Context context, Intent intent);

    public boolean handleBackPressed();
    
}
