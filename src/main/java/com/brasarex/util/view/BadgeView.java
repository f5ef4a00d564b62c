package com.brasarex.util.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A small rounded counter. With hide-on-null set, empty text hides the badge.
 */
public class BadgeView extends TextView {
    private boolean hideOnNull = true;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int padding = dipToPx(4);
        setPadding(padding, 0, padding, 0);
        setBadgeBackground(9, 0xffd3321b);
    }

    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        setText(getText());
    }

    /** A rounded rectangle of the given corner radius in dip, filled with the colour. */
    public void setBadgeBackground(int dipRadius, int badgeColor) {
        float r = dipToPx(dipRadius);
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null));
        background.getPaint().setColor(badgeColor);
        setBackground(background);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        setVisibility(hideOnNull && (text == null || text.length() == 0) ? GONE : VISIBLE);
        super.setText(text, type);
    }

    private int dipToPx(float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
}
