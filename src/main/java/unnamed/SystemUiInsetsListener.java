/*
 * For views marked fitsSystemWindows, installs the given insets listener and requests a stable
 * fullscreen layout, so content can draw behind the system bars while still receiving insets.
 * Other views are left unchanged.
 */
package unnamed;

import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class SystemUiInsetsListener implements ViewBinder {

	@Override
	public void bindView(View view, OnApplyWindowInsetsListener item) {

		if (ViewCompat.getFitsSystemWindows(view)) {
			ViewCompat.setOnApplyWindowInsetsListener(view, item);
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
}
