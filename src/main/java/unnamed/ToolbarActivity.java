/*
 * Base for activities with a toolbar. onCreate sets the layout that a subclass names in
 * getLayoutResId. When that layout has a view with id toolbar, it uses that view as the support
 * action bar. The other methods give subclasses the app object and its services.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.brasarex.MMApp;
import com.brasarex.R;

public abstract class ToolbarActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without the toolbar are allowed; getToolbar then returns null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // setElevation takes pixels, so 8 is 8 px on every screen density.
            getSupportActionBar().setElevation(8);
        }
    }

    protected abstract int getLayoutResId();

    protected <E extends BaseDao<?>> E getService(Class<E> type) {
        // The cast requires the app's Application class to be MMApp; otherwise it throws
        // ClassCastException.
        return ((MMApp) getApplication()).getService(type);
    }

    protected MMApp getApp() {
        return (MMApp) getApplication();
    }

    protected boolean isLollipopOrLater() {
        // LOLLIPOP is API level 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
