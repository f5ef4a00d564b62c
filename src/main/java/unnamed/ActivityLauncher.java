package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class ActivityLauncher {
	
	/**
	 * Starts target activity with a new intent
	 * 
	 * @param source Source context
	 * @param target Target activity
	 * 
	 */
	public static <E extends Activity> void startActivity(Context source, Class<E> target) {
		// Explicit intent with no extras or flags.
		Intent intent = new Intent();
		intent.setClass(source, target);
		source.startActivity(intent);
	}
	
	/**
	 * Starts target activity with intent
	 * 
	 * @param source Source context
	 * @param target Target activity
	 * @param intent Intent to start with
	 * 
	 */
	public static <E extends Activity> void startActivityWithIntent(Context source, Class<E> target, Intent intent) {
		// The caller's intent is modified in place, and its component is replaced by the target.
		intent.setClass(source, target);
		source.startActivity(intent);
	}
	
	/**
	 * Starts target activity for a result
	 * 
	 * @param source Source activity
	 * @param target Target activity
	 * @param intent Intent to start with
	 * @param code   Request code
	 * 
	 */
	public static <E extends Activity> void startActivityForResult(Activity source, Class<E> target, Intent intent, int code) {
		intent.setClass(source, target);
		// code is handed back to source in onActivityResult, so the result can be matched to this
		// request.
		source.startActivityForResult(intent, code);
	}
	
}
