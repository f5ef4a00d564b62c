package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Base of the application class: app-wide flags and the application context for static helpers.
 */
public abstract class AppConfig extends Application {

    public static final String ERROR_FOLDER_NAME = "Brasarex Errors";

    // debug and DEBUG are one flag read under two names; both follow the manifest's debuggable
    public static boolean debug = false;

    public static boolean DEBUG = false;

    public static boolean showDetailedErrors = false;

    // Set in onCreate, before the subclass loads its accounts
    public static Context context;

    protected boolean strictMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    protected void initialize() {
        debug = DEBUG = showDetailedErrors = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public abstract Account2 getAccount(long accountId);

    protected abstract void updateAccount(Account2 account);
}
