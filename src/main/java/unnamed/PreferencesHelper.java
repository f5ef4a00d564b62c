/*
 * Stores, reads and removes string values in the app's private preferences file, which is named
 * after the package. Each entry is keyed by joining name and key, and values pass through
 * String.valueOf, so a null value is stored as "null".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public final class PreferencesHelper {

	public static final void putPreference(Context context, String name, String key, Serializable value) {

		SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		// Name and key are joined with no separator, so ("ab","c") and ("a","bc") both address the
		// key "abc".
		editor.putString(name + key, String.valueOf(value));
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public static final String getPreference(Context context, String name, String key) {

		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// A missing key reads as an empty string rather than null.
		return pref.getString(name + key, "");
	}
	
	public static final void removePreference(Context context, String name, String key) {

		SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		editor.remove(name + key);
		editor.commit();
	}
}
