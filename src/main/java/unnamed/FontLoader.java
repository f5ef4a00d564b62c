package unnamed;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads a typeface from the app's assets, e.g. "fonts/Roboto-Regular.ttf".
 */
public class FontLoader {

    public static Typeface load(Context context, String assetPath) {
        return Typeface.createFromAsset(context.getAssets(), assetPath);
    }
}
