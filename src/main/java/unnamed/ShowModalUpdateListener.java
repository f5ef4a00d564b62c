/*
 * Fades the modal background in: on each animation frame it makes the view visible and paints it
 * with fixed RGB channels and the frame's alpha.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;

class ShowModalUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final View view;
    final ContactListFragment fragment;
    private final int red;
    private final int green;
    private final int blue;

    ShowModalUpdateListener(ContactListFragment fragment, View view, int red, int green, int blue) {
        this.fragment = fragment;
        this.view = view;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Visibility is set on every frame, so a view left GONE by the hide animation reappears as
        // soon as this one runs.
        view.setVisibility(View.VISIBLE);
        // Update the opacity of the background
        Integer alpha = (Integer) animation.getAnimatedValue();
        // The animated alpha rises to the modal color's own alpha.
        view.setBackgroundColor(Color.argb(alpha, red, green, blue));
    }
}
