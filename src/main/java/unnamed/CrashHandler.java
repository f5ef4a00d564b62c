package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brasarex.MMApp;

import java.io.PrintWriter;

/**
 * Writes an uncaught exception to crash.log, which CrashReportUploader sends on the next start,
 * then hands it on to the default handler saved by MMApp.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final MMApp app;

    public CrashHandler(MMApp app) {
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            PrintWriter out = new PrintWriter(app.openFileOutput("crash.log", Context.MODE_APPEND));
            out.println(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", thread " + thread.getName());
            ex.printStackTrace(out);
            out.close();
        } catch (Exception e) {
            Log.e("Brasarex", "Unable to write the crash log", e);
        }
        Thread.UncaughtExceptionHandler handler = MMApp.getDefaultExceptionHandler(app);
        if (handler != null) {
            handler.uncaughtException(thread, ex);
        }
    }
}
