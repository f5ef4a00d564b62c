/*
 * Copies plain text to the system clipboard through one lazily created shared instance that holds
 * the application context.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
	private static ClipboardHelper instance = null;

    public static ClipboardHelper getInstance(Context context) {
    	// Switching to the application context keeps the cached instance from holding a
    	// short-lived context such as an activity. Only the context from the first call is stored.
    	context = context.getApplicationContext();
    	if (instance == null)
    		instance = new ClipboardHelper(context);
    	return instance;
    }


    protected Context context;

    protected ClipboardHelper(Context context) {
        this.context = context;
    }

    /**
     * Wraps the text as plain-text ClipData with the given label and makes it the primary clip,
     * replacing what the clipboard held.
     */
    public void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

}
