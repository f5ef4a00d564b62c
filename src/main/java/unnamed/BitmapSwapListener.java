/*
 * Second step of the image swap that ViewUtils.animateImage starts. When the grow-in animation
 * begins, the image view switches to the new bitmap, so the change happens after the old image has
 * faded out.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.widget.ImageView;

class BitmapSwapListener implements Animation.AnimationListener {
   final FadeOutListener fadeListener;
   private final ImageView imageView;
   private final Bitmap bitmap;

   BitmapSwapListener(FadeOutListener fadeListener, ImageView imageView, Bitmap bitmap) {
      this.fadeListener = fadeListener;
      this.imageView = imageView;
      this.bitmap = bitmap;
   }

   @Override
   public void onAnimationStart(Animation animation) {
      // Setting the bitmap at the start rather than the end makes the new image the one that grows
      // in.
      imageView.setImageBitmap(bitmap);
   }

   @Override
   public void onAnimationRepeat(Animation animation) {
      // No Op
   }

   @Override
   public void onAnimationEnd(Animation animation) {
      // No Op
   }
}
