package unnamed;

import android.view.View;

public class SystemUiInsetsListener implements ViewBinder {

	@Override
	public void bindView(View view, ListItem item) {

		if (TextViewUtils.fitsSystemWindows(view)) {
			TextViewUtils.attach(view, item);
			// Lays content out under the system bars, with stable insets when the bars toggle.
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
}
