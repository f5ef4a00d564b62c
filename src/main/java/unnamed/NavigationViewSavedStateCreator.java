/*
 * Parcel creator callbacks for NavigationView.SavedState. createFromParcel forwards the parcel and
 * class loader to readSavedState, which constructs the state. newArray returns an array whose
 * runtime type is SavedState[] rather than Object[], so callers can cast it to that type.
 */
package unnamed;

import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

public final class NavigationViewSavedStateCreator implements ParcelableCompatCreatorCallbacks {
    public NavigationViewSavedStateCreator() {
    }

    public NavigationView.SavedState readSavedState(Parcel parcel, ClassLoader loader) {
        return new NavigationView.SavedState(parcel, loader);
    }

    public NavigationView.SavedState[] newSavedStateArray(int size) {
        return new NavigationView.SavedState[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        NavigationView.SavedState state = this.readSavedState(parcel,
                classLoader);
        return state;
    }

    @Override
    public Object[] newArray(int size) {
        return this.newSavedStateArray(size);
    }
}
