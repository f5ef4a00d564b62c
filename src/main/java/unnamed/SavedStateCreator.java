/*
 * Parcelable creator for BottomSheetBehavior.SavedState. The untyped createFromParcel and newArray
 * forward to typed methods. One rebuilds a state through its Parcel constructor; the other
 * allocates an array of the requested size whose entries start null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetBehavior;

public final class SavedStateCreator implements Parcelable.Creator {

    public SavedStateCreator() {
    }

    public Object createFromParcel(Parcel parcel) {
        return createSavedState(parcel);
    }

    public Object[] newArray(int i) {
        return newSavedStateArray(i);
    }

    public BottomSheetBehavior.SavedState createSavedState(Parcel parcel) {
        return new BottomSheetBehavior.SavedState(parcel);
    }

    public BottomSheetBehavior.SavedState[] newSavedStateArray(int i) {
        return new BottomSheetBehavior.SavedState[i];
    }
}
