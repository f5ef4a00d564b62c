/*
 * Small view helpers: setting a background on both old and new API levels, swapping an image with
 * a shrink-then-grow animation, and converting dp to pixels.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.brasarex.R;

public class ViewUtils {

   @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
   public static void setBackgroundCompat(View v, Drawable d) {
      // setBackground exists from API 16, so earlier versions need the deprecated
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT < 16) {
         //noinspection deprecation
         v.setBackgroundDrawable(d);
      } else {
         v.setBackground(d);
      }
   }

   /**
    * Chains two animations: the shrink-fade-out plays first, FadeOutListener starts the
    * grow-fade-in when it ends, and BitmapSwapListener puts the bitmap in place as the
    * grow-fade-in begins.
    */
   public static void animateImage(Context context, ImageView imageView, Bitmap bitmap) {
      final Animation shrinkAnim =
            AnimationUtils.loadAnimation(context, R.anim.abc_shrink_fade_out_from_bottom);
      final Animation growAnim =
            AnimationUtils.loadAnimation(context, R.anim.abc_grow_fade_in_from_bottom);

      shrinkAnim.setAnimationListener(new FadeOutListener(growAnim, imageView, bitmap));
      imageView.startAnimation(shrinkAnim);
   }

   public static final int dpToPx(Resources res, int dp) {
      // Adding 0.5 before the int cast rounds to nearest: for 12 dp, density 1.5 gives 18.5, which
      // becomes 18; density 1.33 gives 16.46, which becomes 16.
      return (int) (dp * res.getDisplayMetrics().density + 0.5f);
   }
}
