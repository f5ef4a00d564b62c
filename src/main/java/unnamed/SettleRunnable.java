/*
 * Holds a BottomSheetBehavior, a view and a target state. On each run it passes the view and
 * itself to mz.a when BottomSheetBehavior.a returns a non-null result whose a(true) is true;
 * otherwise it passes the behavior and the target state to BottomSheetBehavior.a.
 */
package unnamed;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

public class SettleRunnable implements Runnable {

    final BottomSheetBehavior behavior;
    private final View targetView;
    private final int targetState;

    public SettleRunnable(BottomSheetBehavior behavior, View targetView, int targetState) {

        this.behavior = behavior;
        this.targetView = targetView;
        this.targetState = targetState;
    }

    @Override
    public void run() {
        if (BottomSheetBehavior.a(behavior) != null
                && BottomSheetBehavior.a(behavior).a(true))
            mz.a(targetView, this);
        else BottomSheetBehavior.a(behavior, targetState);
    }
}
