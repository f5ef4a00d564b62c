package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Helpers of the account setup and message screens.
 */
public class AccountUtils {

    private static final Pattern REMOTE_IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']?\\s*(https?:|//)", Pattern.CASE_INSENSITIVE);

    private static Handler mainHandler;

    /**
     * Splits "user@example.com" into {"user", "example.com"}; without '@' the domain is "".
     */
    public static String[] splitAddress(String email) {
        int at = email.lastIndexOf('@');
        return at < 0 ? new String[] {email, ""} : new String[] {email.substring(0, at), email.substring(at + 1)};
    }

    public static void setViewAlpha(View view, int alpha) {
        view.setAlpha(alpha / 255f);
    }

    public static boolean hasText(TextView view) {
        return view != null && !TextUtils.isEmpty(view.getText()) && view.getText().toString().trim().length() > 0;
    }

    /**
     * Outlook.com and Office 365 servers, whose search and Sent folder behave differently.
     */
    public static boolean isOutlookHost(String host) {
        return host.contains("outlook.") || host.contains("office365.") || host.contains("hotmail.")
                || host.endsWith("live.com");
    }

    public static boolean isMicroshitHost(String host) {
        return isOutlookHost(host) || host.contains("microsoft.") || host.contains("exchange");
    }

    /**
     * @return true when the HTML loads an image from the network
     */
    public static boolean containsRemoteImages(String html) {
        return html != null && REMOTE_IMAGE.matcher(html).find();
    }

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
