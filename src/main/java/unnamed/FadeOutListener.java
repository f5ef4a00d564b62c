/*
 * First step of ViewUtils.animateImage. When the shrink-out animation ends, it attaches a
 * BitmapSwapListener to the grow-in animation and starts it on the same image view, so the two
 * animations run one after the other.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.widget.ImageView;

class FadeOutListener implements Animation.AnimationListener {
   private final Animation growAnimation;
   private final ImageView imageView;
   private final Bitmap bitmap;

   FadeOutListener(Animation growAnim, ImageView imageView, Bitmap bitmap) {
      growAnimation = growAnim;
      this.imageView = imageView;
      this.bitmap = bitmap;
   }

   @Override
   public void onAnimationStart(Animation animation) {
      // No Op
   }

   @Override
   public void onAnimationRepeat(Animation animation) {
      // No Op
   }

   @Override
   public void onAnimationEnd(Animation animation) {
      // The listener is set before the animation starts, so its onAnimationStart sees the grow
      // animation begin.
      growAnimation.setAnimationListener(new BitmapSwapListener(this, imageView, bitmap));
      imageView.startAnimation(growAnimation);
   }
}
