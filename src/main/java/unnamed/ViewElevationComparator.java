/*
 * Orders views by elevation from highest to lowest, so sorting a list with it puts raised views
 * first; equal elevations compare as zero.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

import java.util.Comparator;

public class ViewElevationComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareElevation((View) o1, (View) o2);
    }

    public int compareElevation(View view1, View view2) {
        float elevation1 = ViewCompat.getElevation(view1);
        float elevation2 = ViewCompat.getElevation(view2);
        int result = elevation1 > elevation2 ? -1 : elevation1 < elevation2 ? 1 : 0;
        return result;
    }
}
