/*
 * Static helpers. decodeBitmap and toBytes convert between stored bytes and bitmaps, and toBitmap
 * renders any drawable. roundBitmap crops a centred circle, which toFabIcon applies after scaling.
 * decodeBitmap, toBytes, roundBitmap and toFabIcon pass null input through as null.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Conversions between stored picture bytes, drawables and bitmaps, and the round crop of avatars.
 */
public final class BitmapUtils {

    /**
     * Null for null or undecodable bytes.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // Returns the drawable's own bitmap, not a copy, so changing the result changes what
            // the drawable shows.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1; the floor of 1 keeps createBitmap from
        // rejecting a zero or negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the whole canvas also changes the drawable's bounds for its later
        // draws.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * PNG bytes, null for a null bitmap.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The largest centred circle of the bitmap, transparent outside.
     */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Crops the centred square first: a 200x120 bitmap gives size 120 and offsets x 40, y 0.
        paint.setShader(new BitmapShader(Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * A round picture sized to fill a floating action button (40dp).
     */
    public static Bitmap toFabIcon(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.round(40 * Resources.getSystem().getDisplayMetrics().density);
        // Scaling to a square ignores the aspect ratio; at density 2.0 the icon is 80x80 pixels.
        return roundBitmap(Bitmap.createScaledBitmap(bitmap, size, size, true));
    }
}
