/*
 * When a view on the about screen is clicked, shows a long toast that plays an animated GIF from
 * the app's assets.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import com.brasarex.activity.AboutActivity;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

public class MadeInCanadaClickListener  implements View.OnClickListener {
    final AboutActivity activity;

    public MadeInCanadaClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Show a toast when they click on the icon.
        try {
            Toast toast = new Toast(activity);
            GifToastView picView = new GifToastView(activity);
            // The asset is read into memory in full, and the stream is closed in finally even if
            // reading fails.
            InputStream in = activity.getAssets().open("made_in_canada.gif");
            try {
                picView.setBytes(IOUtils.toByteArray(in));
            } finally {
                in.close();
            }
            picView.play();
            toast.setView(picView);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
        catch (Exception e) {
            // Any failure, such as a missing asset, is printed, and no toast appears.
            e.printStackTrace();
        }

    }
}
