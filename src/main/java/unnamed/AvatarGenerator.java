package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Letter avatars: the first letter of a name (or address) in white on a colour picked from the
 * contact colours with the same seed as ContactSummary.computeTheme, so a contact keeps its colour.
 * Address-book photos come through the ContactManager.
 */
public class AvatarGenerator {

    private final ContactManager contactManager;
    private final int size;
    private final int[] colours;

    /**
     * size is the bitmap edge in pixels; 0 means 48dp.
     */
    public AvatarGenerator(Context context, ContactManager contactManager, int size, int[] colours) {
        this.contactManager = contactManager;
        this.size = size > 0 ? size : Math.round(48 * context.getResources().getDisplayMetrics().density);
        this.colours = colours;
    }

    public Bitmap getAvatar(EmailAddress address) {
        return generate(address, getSenderColor(address));
    }

    /**
     * The address-book photo of the contact, else the letter avatar.
     */
    public Bitmap getAvatar(EmailAddress address, long addressBookId) {
        Bitmap photo = addressBookId > 0 ? contactManager.getPhoto(addressBookId) : null;
        return photo != null ? photo : getAvatar(address);
    }

    public Bitmap generate(EmailAddress address, int colour) {
        String text = TextUtils.isEmpty(address.getName()) ? address.getAddress() : address.getName();
        text = TextUtils.isEmpty(text) ? "?" : text.trim();
        return createLetterAvatar(text.isEmpty() ? "?" : text.substring(0, 1).toUpperCase(Locale.getDefault()), colour);
    }

    public Bitmap createLetterAvatar(String letters, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(colour);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(letters, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    public int getSenderColor(EmailAddress address) {
        String email = address.getAddress() == null ? "" : address.getAddress().toLowerCase(Locale.US);
        int seed = email.hashCode() + (address.getName() == null ? 0 : address.getName().hashCode() * 3);
        return colours[Math.abs(seed % colours.length)];
    }
}
