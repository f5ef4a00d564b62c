/*
 * Abstract callbacks reporting a changed int or float value for a view.
 */
package unnamed;

import android.view.View;

public abstract class ViewPropertyListener
{

    public ViewPropertyListener()
    {
    }

    public abstract void onIntChanged(View view, int i);

    public abstract void onFloatChanged(View view, float f);
}
