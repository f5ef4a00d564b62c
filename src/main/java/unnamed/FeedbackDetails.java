package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Describes the device for a feedback mail: maker, model, Android version, language and screen. Lines are
 * joined with HTML line breaks, or with new lines for plain text.
 */
public class FeedbackDetails {

    public static String describe(Context context, boolean plainText) {
        String separator = plainText ? "\n" : "<br />";
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + separator
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")" + separator
                + "Locale: " + Locale.getDefault() + separator
                + "Screen: " + metrics.widthPixels + "x" + metrics.heightPixels + " @ " + metrics.densityDpi + "dpi";
    }
}
