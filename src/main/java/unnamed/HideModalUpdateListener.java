package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;

/**
 * Writes the animated alpha over the fixed RGB channels on every frame and sets the modal view
 * GONE on the final frame, so it ends GONE with alpha 0.
 */
class HideModalUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final View view;
    final ContactListFragment fragment;
    private final int red;
    private final int green;
    private final int blue;

    HideModalUpdateListener(ContactListFragment fragment, View view, int red, int green, int blue) {
        this.fragment = fragment;
        this.view = view;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (animation.getAnimatedFraction() >= 1f) {
            view.setVisibility(View.GONE);
        }
        // Update the opacity of the background
        Integer alpha = (Integer) animation.getAnimatedValue();
        view.setBackgroundColor(Color.argb(alpha, red, green, blue));
    }
}
