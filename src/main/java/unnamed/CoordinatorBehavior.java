/*
 * Base class of overridable hooks for a child view of a CoordinatorLayout, with passive defaults.
 * The touch, dependency, measure, layout, nested scroll and fling hooks return false or do
 * nothing. Insets come back unchanged, saved state is the empty state, and scrim opacity is zero.
 * Subclasses override only the hooks they need.
 */
package unnamed;

import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.WindowInsetsCompat;
import android.view.MotionEvent;
import android.view.View;

public abstract class CoordinatorBehavior<V extends View> {
    public CoordinatorBehavior() {
    }

    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        return false;
    }

    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        return false;
    }

    public int getScrimColor(CoordinatorLayout parent, V child) {
        return -16777216;
    }

    public float getScrimOpacity(CoordinatorLayout parent, V child) {
        return 0.0F;
    }

    /**
     * Derived from getScrimOpacity, so a subclass that returns an opacity above zero also blocks
     * interaction without overriding this method.
     */
    public boolean blocksInteractionBelow(CoordinatorLayout parent, V child) {
        return this.getScrimOpacity(parent, child) > 0.0F;
    }

    public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
        return false;
    }

    public boolean onDependentViewChanged(CoordinatorLayout parent, V child, View dependency) {
        return false;
    }

    public void onDependentViewRemoved(CoordinatorLayout parent, V child, View dependency) {
    }

    public boolean onMeasureChild(CoordinatorLayout parent, V child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        return false;
    }

    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        return false;
    }

    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        return false;
    }

    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
    }

    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
    }

    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }

    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
    }

    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return false;
    }

    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, WindowInsetsCompat insets) {
        // Returns the insets it was given, unconsumed.
        return insets;
    }

    public void onRestoreInstanceState(CoordinatorLayout parent, V child, Parcelable state) {
    }

    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        // Returns BaseSavedState.EMPTY_STATE rather than null, so callers always get a state
        // object.
        return View.BaseSavedState.EMPTY_STATE;
    }
}
