/*
 * Margin layout params that default to MATCH_PARENT in both dimensions, and can also copy from
 * other params or be built from XML attributes.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class WeightedLayoutParams extends ViewGroup.MarginLayoutParams {
	
	private static final int[] LAYOUT_WEIGHT_ATTRS = new int[] {android.R.attr.layout_weight};

	public WeightedLayoutParams() {
		// The no-argument form fills the parent in both width and height, with zero margins.
		super(MATCH_PARENT, MATCH_PARENT);
	}
	
	public WeightedLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
	
	public WeightedLayoutParams(ViewGroup.MarginLayoutParams source) {
		super(source);
	}
	
	public WeightedLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
		
		c.obtainStyledAttributes(attrs, LAYOUT_WEIGHT_ATTRS).recycle();
	}
}
