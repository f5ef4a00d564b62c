/*
 * Animates one line of text between an expanded and a collapsed rectangle, each with its own size,
 * color, gravity and typeface, driven by an expansion fraction from 0 (expanded) to 1 (collapsed).
 * Most setters store a value and call recalculate. recalculate computes both end positions in
 * calculateBaseOffsets, then interpolates them for the current fraction. setExpansionFraction
 * redoes only the interpolation. draw renders displayText, the text ellipsized to fit the chosen
 * width, at the interpolated point with a canvas scale. Below API 18, scaled text can be drawn
 * from a cached bitmap instead.
 */
package unnamed;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Interpolator;

import com.brasarex.R;

public final class CollapsingTextHelper
{
    /**
     * Gates the bitmap path in updateScale: on API 17 and below, text whose scale is not 1 is
     * drawn from a cached bitmap.
     */
    private static final boolean isApiBelow18 = Build.VERSION.SDK_INT < 18;
    private static final Paint debugPaint;

    private final View view;
    private final TextPaint textPaint;
    private final Rect expandedBounds;
    private final Rect collapsedBounds;
    private final RectF currentBounds;
    /**
     * Rendering of displayText at expanded size, built by createExpandedBitmap and released by
     * freeBitmap whenever text or offsets change.
     */
    private Bitmap expandedBitmap;
    private Paint bitmapPaint;
    private CharSequence text;
    /**
     * Text ellipsized by TextUtils.ellipsize to the width of whichever bounds updateDisplayText
     * picked; null forces the next updateDisplayText to rebuild it.
     */
    private CharSequence displayText;
    private Interpolator positionInterpolator;
    private Interpolator sizeInterpolator;
    /**
     * Clamped to 0..1; 0 draws with expanded values and 1 with collapsed ones.
     */
    private float expansionFraction;
    /**
     * Baseline origin passed to drawText, interpolated between the expanded and collapsed draw
     * points.
     */
    private float currentDrawX;
    private float currentDrawY;
    /**
     * Canvas scale applied in draw, so the paint can stay at one of the two base sizes; a wanted
     * size of 20 against an expanded size of 30 gives 0.667.
     */
    private float expandedScale;
    /**
     * Base size last put on textPaint by updateDisplayText, either collapsedTextSize or
     * expandedTextSize.
     */
    private float currentTextSize;
    /**
     * True only when both bounds have positive width and height; draw skips its work otherwise.
     */
    private boolean hasValidBounds;
    private boolean drawAsBitmap;
    /**
     * Set by the bounds setters so the next updateDisplayText with a positive width re-ellipsizes,
     * even if size and typeface are unchanged.
     */
    private boolean boundsChanged;
    private int collapsedGravity;
    private int expandedGravity;
    private float expandedTextSize;
    private int collapsedTextColor;
    private int expandedTextColor;
    private float collapsedTextSize;
    private float expandedDrawX;
    private float collapsedDrawX;
    private float expandedDrawY;
    private float collapsedDrawY;
    private Typeface collapsedTypeface;
    private Typeface expandedTypeface;
    private Typeface currentTypeface;
    private float expandedShadowRadius;
    private int expandedShadowColor;
    private float expandedShadowDx;
    private int collapsedShadowColor;
    private float collapsedShadowDx;
    private float expandedShadowDy;
    private float collapsedShadowDy;
    private float collapsedShadowRadius;
    /**
     * Paint metrics captured when the bitmap was built, so draw offsets and scales it with the
     * metrics it was rendered with.
     */
    private float bitmapAscent;
    private boolean isTextRtl;
    private float bitmapDescent;

    public CollapsingTextHelper(View view)
    {
        // 16 is Gravity.CENTER_VERTICAL with no horizontal bits, so the horizontal switches fall
        // to their default, the left edge.
        collapsedGravity = 16;
        expandedGravity = 16;
        expandedTextSize = 15F;
        collapsedTextSize = 15F;
        this.view = view;
        // Flags 129 combine ANTI_ALIAS_FLAG (1) and SUBPIXEL_TEXT_FLAG (128).
        textPaint = new TextPaint(129);
        collapsedBounds = new Rect();
        expandedBounds = new Rect();
        currentBounds = new RectF();
    }

    /**
     * Shapes how the fraction maps to text size; null leaves lerp linear. Nothing changes on
     * screen until the view has a size, because recalculate does nothing before then.
     */
    public void setTextSizeInterpolator(Interpolator interpolator)
    {
        sizeInterpolator = interpolator;
        recalculate();
    }

    public void setPositionInterpolator(Interpolator interpolator)
    {
        positionInterpolator = interpolator;
        recalculate();
    }

    /**
     * Each setter compares first, so an unchanged value skips recalculate.
     */
    public void setExpandedTextSize(float f)
    {
        if(expandedTextSize != f)
        {
            expandedTextSize = f;
            recalculate();
        }
    }

    public void setExpandedTextColor(int i)
    {
        if(expandedTextColor != i)
        {
            expandedTextColor = i;
            recalculate();
        }
    }

    public void setCollapsedTextColor(int i)
    {
        if(collapsedTextColor != i)
        {
            collapsedTextColor = i;
            recalculate();
        }
    }

    /**
     * Unlike the other setters, the bounds setters do not recalculate; they only mark
     * boundsChanged and refresh hasValidBounds. A later recalculate, direct or through another
     * setter, is needed before new positions take effect.
     */
    public void setExpandedBounds(int i, int j, int k, int l)
    {
        if(!rectEquals(expandedBounds, i, j, k, l))
        {
            expandedBounds.set(i, j, k, l);
            boundsChanged = true;
            updateHasValidBounds();
        }
    }

    public void setCollapsedBounds(int i, int j, int k, int l)
    {
        if(!rectEquals(collapsedBounds, i, j, k, l))
        {
            collapsedBounds.set(i, j, k, l);
            boundsChanged = true;
            updateHasValidBounds();
        }
    }

    /**
     * A zero or negative width or height in either rect disables draw.
     */
    void updateHasValidBounds()
    {
        hasValidBounds = collapsedBounds.width() > 0 && collapsedBounds.height() > 0 && expandedBounds.width() > 0 && expandedBounds.height() > 0;
    }

    /**
     * Gravity uses android.view.Gravity bits, resolved against the text direction in
     * calculateBaseOffsets.
     */
    public void setCollapsedTextGravity(int i)
    {
        if(collapsedGravity != i)
        {
            collapsedGravity = i;
            recalculate();
        }
    }

    public void setExpandedTextGravity(int i)
    {
        if(expandedGravity != i)
        {
            expandedGravity = i;
            recalculate();
        }
    }

    /**
     * Reads a text appearance style. Its color goes into expandedTextColor and its size, in whole
     * pixels, into collapsedTextSize, each only when present. The four shadow attributes fill the
     * expanded shadow fields and fall back to 0 when absent. The font family is read in a second
     * pass, and only on API 16 and later.
     */
    public void applyTextAppearance(int i)
    {
        android.content.res.TypedArray typedarray = view.getContext().obtainStyledAttributes(i, R.styleable.TextAppearance);
        if(typedarray.hasValue(R.styleable.TextAppearance_android_textColor))
            expandedTextColor = typedarray.getColor(R.styleable.TextAppearance_android_textColor, expandedTextColor);
        if(typedarray.hasValue(R.styleable.TextAppearance_android_textSize))
            collapsedTextSize = typedarray.getDimensionPixelSize(R.styleable.TextAppearance_android_textSize, (int)collapsedTextSize);
        expandedShadowColor = typedarray.getInt(R.styleable.TextAppearance_android_shadowColor, 0);
        expandedShadowDx = typedarray.getFloat(R.styleable.TextAppearance_android_shadowDx, 0.0F);
        expandedShadowDy = typedarray.getFloat(R.styleable.TextAppearance_android_shadowDy, 0.0F);
        expandedShadowRadius = typedarray.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0.0F);
        typedarray.recycle();
        if(Build.VERSION.SDK_INT >= 16)
            expandedTypeface = loadFontFamily(i);
        recalculate();
    }

    /**
     * Returns null when the style names no font family, otherwise a normal-style (0) typeface for
     * it; the finally block recycles the array on both paths.
     */
    private Typeface loadFontFamily(int i)
    {
        TypedArray typedarray = view.getContext().obtainStyledAttributes(i, new int[] {
            android.R.attr.fontFamily
        });
        try
        {
            String s = typedarray.getString(0);
            if(s == null)
                return null;
            return Typeface.create(s, 0);
        }
        finally
        {
            typedarray.recycle();
        }
    }

    /**
     * Assigns the same typeface to both ends, so the typeface switch in updateDisplayText picks
     * the same object either way.
     */
    public void setExpandedTypeface(Typeface typeface)
    {
        collapsedTypeface = typeface;
        expandedTypeface = typeface;
        recalculate();
    }

    /**
     * Falls back to Typeface.DEFAULT when none was set.
     */
    public Typeface getExpandedTypeface()
    {
        return expandedTypeface != null ? expandedTypeface : Typeface.DEFAULT;
    }

    public void setExpansionFraction(float f)
    {
        // For example, 1.4 becomes 1 and -0.2 becomes 0; a value equal to the current one skips
        // the work.
        float f1 = Math.min(Math.max(f, 0.0F), 1F);
        if(f1 != expansionFraction)
        {
            expansionFraction = f1;
            applyExpansion();
        }
    }

    public float getExpansionFraction()
    {
        return expansionFraction;
    }

    public float getExpandedTextSize()
    {
        return expandedTextSize;
    }

    private void applyExpansion()
    {
        calculateInterpolation(expansionFraction);
    }

    /**
     * Places everything for fraction f. Bounds, draw point and size go through the interpolators,
     * and the color is blended only when the two colors differ. It ends by posting an invalidate
     * so draw runs on the next animation frame.
     */
    private void calculateInterpolation(float f)
    {
        calculateCurrentBounds(f);
        currentDrawX = lerp(expandedDrawX, collapsedDrawX, f, positionInterpolator);
        currentDrawY = lerp(expandedDrawY, collapsedDrawY, f, positionInterpolator);
        // updateScale turns the interpolated size into a canvas scale rather than a new paint
        // size.
        updateScale(lerp(expandedTextSize, collapsedTextSize, f, sizeInterpolator));
        if(expandedTextColor != collapsedTextColor)
            textPaint.setColor(blendColors(expandedTextColor, collapsedTextColor, f));
        else
            textPaint.setColor(expandedTextColor);
        textPaint.setShadowLayer(lerp(collapsedShadowRadius, expandedShadowRadius, f, null), lerp(collapsedShadowDx, expandedShadowDx, f, null), lerp(collapsedShadowDy, expandedShadowDy, f, null), blendColors(collapsedShadowColor, expandedShadowColor, f));
        ViewCompat.postInvalidateOnAnimation(view);
    }

    /**
     * Computes the baseline draw point for each end. It sets the paint to collapsed size, measures
     * the ellipsized text and places it in collapsedBounds by gravity, then repeats at expanded
     * size in expandedBounds. Vertical gravity is bits 0x70 (48 top, 80 bottom, anything else
     * centered). Horizontal gravity is bits 7 (1 center, 5 right, anything else left). Finally it
     * drops the bitmap and restores the scale for the size saved at entry.
     */
    private void calculateBaseOffsets()
    {
        // Saved so the closing updateScale returns the paint to the size in use before the two
        // measurements.
        float f = currentTextSize;
        updateDisplayText(collapsedTextSize);
        float f1 = 0.0F;
        if(displayText != null)
            f1 = textPaint.measureText(displayText, 0, displayText.length());
        // A layout direction of 1 makes START and END resolve as in right-to-left text.
        int i = GravityCompat.getAbsoluteGravity(collapsedGravity, isTextRtl ? 1 : 0);
        switch(i & 0x70)
        {
        case 48:
            // Top: ascent is negative, so the baseline sits one ascent below the top edge.
            collapsedDrawY = collapsedBounds.top - textPaint.ascent();
            break;

        default:
            // Centers the glyph box: with ascent -12 and descent 4 this gives 8 - 4 + centerY,
            // that is centerY + 4.
            collapsedDrawY = (textPaint.descent() - textPaint.ascent()) / 2.0F - textPaint.descent() + collapsedBounds.centerY();
            break;

        case 80:
            // Bottom: the baseline sits on the bottom edge, so descenders extend below it.
            collapsedDrawY = collapsedBounds.bottom;
            break;
        }
        switch(i & 7)
        {
        case 1:
            // Center: text 100 pixels wide in bounds centered at x=200 starts at 150.
            collapsedDrawX = collapsedBounds.centerX() - f1 / 2.0F;
            break;

        default:
            collapsedDrawX = collapsedBounds.left;
            break;

        case 5:
            // Right: the measured width ends exactly at the right edge.
            collapsedDrawX = collapsedBounds.right - f1;
            break;
        }
        updateDisplayText(expandedTextSize);
        float f2 = 0.0F;
        if(displayText != null)
            f2 = textPaint.measureText(displayText, 0, displayText.length());
        int j = GravityCompat.getAbsoluteGravity(expandedGravity, !isTextRtl ? 0 : 1);
        switch(j & 0x70)
        {
        case 48:
            expandedDrawY = expandedBounds.top - textPaint.ascent();
            break;

        default:
            expandedDrawY = (textPaint.descent() - textPaint.ascent()) / 2.0F - textPaint.descent() + expandedBounds.centerY();
            break;

        case 80:
            expandedDrawY = expandedBounds.bottom;
            break;
        }
        switch(j & 7)
        {
        case 1:
            expandedDrawX = expandedBounds.centerX() - f2 / 2.0F;
            break;

        default:
            expandedDrawX = expandedBounds.left;
            break;

        case 5:
            expandedDrawX = expandedBounds.right - f2;
            break;
        }
        // Offsets changed, so any cached bitmap is stale.
        freeBitmap();
        updateScale(f);
    }

    /**
     * Interpolates with the position interpolator; the top uses the two baseline Y values rather
     * than the rects' tops.
     */
    private void calculateCurrentBounds(float f)
    {
        currentBounds.left = lerp(expandedBounds.left, collapsedBounds.left, f, positionInterpolator);
        currentBounds.top = lerp(expandedDrawY, collapsedDrawY, f, positionInterpolator);
        currentBounds.right = lerp(expandedBounds.right, collapsedBounds.right, f, positionInterpolator);
        currentBounds.bottom = lerp(expandedBounds.bottom, collapsedBounds.bottom, f, positionInterpolator);
    }

    /**
     * Draws nothing until there is display text and both bounds are valid. The canvas is scaled
     * around the draw point, so that point stays fixed while the text grows or shrinks. save and
     * restoreToCount keep the scale from affecting the caller's later drawing.
     */
    public void draw(Canvas canvas)
    {
        int i = canvas.save();
        if(displayText != null && hasValidBounds)
        {
            float f = currentDrawX;
            float f1 = currentDrawY;
            boolean flag;
            // The bitmap path runs only when updateScale asked for it and a bitmap was actually
            // built; otherwise the text is drawn live.
            if(drawAsBitmap && expandedBitmap != null)
                flag = true;
            else
                flag = false;
            float ascent;
            float descent;
            if(flag)
            {
                ascent = bitmapAscent * expandedScale;
                descent = bitmapDescent * expandedScale;
            } else
            {
                ascent = textPaint.ascent() * expandedScale;
                descent = textPaint.descent() * expandedScale;
            }
            // The bitmap is drawn from its top edge rather than from the baseline
            if(flag)
                f1 += ascent;
            if(expandedScale != 1.0F)
                canvas.scale(expandedScale, expandedScale, f, f1);
            if(flag)
                canvas.drawBitmap(expandedBitmap, f, f1, bitmapPaint);
            else
                canvas.drawText(displayText, 0, displayText.length(), f, f1, textPaint);
        }
        canvas.restoreToCount(i);
    }

    /**
     * Picks the direction from the first strong character; the view's layout direction (1 is
     * right-to-left) only decides text with no strong characters.
     */
    private boolean isRtlText(CharSequence charsequence)
    {
        return ((ViewCompat.getLayoutDirection(view) != 1 ? 0 : 1) != 0 ? TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL : TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR).isRtl(charsequence, 0, charsequence.length());
    }

    /**
     * Takes a wanted text size and lets updateDisplayText split it into a base size plus
     * expandedScale. Below API 18, it then takes the bitmap path when scaling is needed.
     */
    private void updateScale(float f)
    {
        updateDisplayText(f);
        // Older platforms draw scaled text from a cached bitmap
        drawAsBitmap = isApiBelow18 && expandedScale != 1.0F;
        if(drawAsBitmap)
            createExpandedBitmap();
        ViewCompat.postInvalidateOnAnimation(view);
    }

    /**
     * Maps a wanted size f to one of the two base sizes. Within 0.001 of collapsedTextSize it uses
     * the collapsed width and a scale of 1. Otherwise it uses the expanded width and size with
     * scale f / expandedTextSize; f=20 with an expanded size of 30 gives 0.667. It re-ellipsizes
     * only when there is no displayText yet or the size, bounds or typeface changed. It does
     * nothing while text is null.
     */
    private void updateDisplayText(float f)
    {
        if(text != null)
        {
            float f1;
            float newTextSize;
            CharSequence charsequence;
            boolean flag;
            if(fuzzyEquals(f, collapsedTextSize))
            {
                f1 = collapsedBounds.width();
                newTextSize = collapsedTextSize;
                expandedScale = 1.0F;
                if(currentTypeface != expandedTypeface)
                {
                    currentTypeface = expandedTypeface;
                    flag = true;
                } else
                {
                    flag = false;
                }
            } else
            {
                f1 = expandedBounds.width();
                newTextSize = expandedTextSize;
                if(currentTypeface != collapsedTypeface)
                {
                    currentTypeface = collapsedTypeface;
                    flag = true;
                } else
                {
                    flag = false;
                }
                if(fuzzyEquals(f, newTextSize))
                    expandedScale = 1.0F;
                else
                    expandedScale = f / newTextSize;
            }
            // A non-positive width keeps currentTextSize and boundsChanged as they are, so a
            // pending change is applied once the bounds have a width.
            if(f1 > 0.0F)
            {
                flag = currentTextSize != newTextSize || boundsChanged || flag;
                currentTextSize = newTextSize;
                boundsChanged = false;
            }
            if(displayText == null || flag)
            {
                boolean flag1;
                if(expandedScale != 1.0F)
                    flag1 = true;
                else
                    flag1 = false;
                textPaint.setTextSize(currentTextSize);
                textPaint.setTypeface(currentTypeface);
                // Linear text is on while scaled, so glyphs scale smoothly under the canvas scale.
                textPaint.setLinearText(flag1);
                charsequence = TextUtils.ellipsize(text, textPaint, f1, TextUtils.TruncateAt.END);
                // Direction is recomputed only when the ellipsized result differs.
                if(!TextUtils.equals(charsequence, displayText))
                {
                    displayText = charsequence;
                    isTextRtl = isRtlText(displayText);
                }
            }
        }
    }

    /**
     * Builds the bitmap only when none exists, expandedBounds is non-empty and there is text.
     * calculateInterpolation(0) first puts the paint at expanded size and color. The bitmap is the
     * measured width wide and descent minus ascent high; ascent -12 and descent 4 give a height of
     * 16 with the baseline at 12. A zero width or height builds nothing.
     */
    private void createExpandedBitmap()
    {
        if(expandedBitmap == null && !expandedBounds.isEmpty() && !TextUtils.isEmpty(displayText))
        {
            calculateInterpolation(0.0F);
            bitmapAscent = textPaint.ascent();
            bitmapDescent = textPaint.descent();
            int i = Math.round(textPaint.measureText(displayText, 0, displayText.length()));
            int j = Math.round(bitmapDescent - bitmapAscent);
            if(i > 0 && j > 0)
            {
                expandedBitmap = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
                (new Canvas(expandedBitmap)).drawText(displayText, 0, displayText.length(), 0.0F, j - textPaint.descent(), textPaint);
                if(bitmapPaint == null)
                    bitmapPaint = new Paint(3);
            }
        }
    }

    /**
     * Skipped entirely until the view has a positive width and height, so values set earlier take
     * effect only at a later call.
     */
    public void recalculate()
    {
        if(view.getHeight() > 0 && view.getWidth() > 0)
        {
            calculateBaseOffsets();
            applyExpansion();
        }
    }

    public void setText(CharSequence charsequence)
    {
        // Null always passes this check, so setting null again still clears the state.
        if(charsequence == null || !charsequence.equals(text))
        {
            text = charsequence;
            // Clearing displayText forces updateDisplayText to ellipsize the new text.
            displayText = null;
            freeBitmap();
            recalculate();
        }
    }

    CharSequence getText()
    {
        return text;
    }

    private void freeBitmap()
    {
        if(expandedBitmap != null)
        {
            expandedBitmap.recycle();
            expandedBitmap = null;
        }
    }

    /**
     * A tolerance of 0.001 absorbs float error in interpolated sizes.
     */
    private static boolean fuzzyEquals(float f, float f1)
    {
        return Math.abs(f - f1) < 0.001F;
    }

    public int getExpandedTextColor()
    {
        return expandedTextColor;
    }

    /**
     * Mixes each ARGB channel linearly and truncates; at f=0.5, red values 0 and 255 give 127.
     */
    private static int blendColors(int i, int j, float f)
    {
        float f1 = 1.0F - f;
        return Color.argb((int)(f1 * (float)Color.alpha(i) + f * (float)Color.alpha(j)), (int)(f1 * (float)Color.red(i) + f * (float)Color.red(j)), (int)(f1 * (float)Color.green(i) + f * (float)Color.green(j)), (int)(f1 * (float)Color.blue(i) + f * (float)Color.blue(j)));
    }

    /**
     * Without an interpolator, f is used as is: lerp(10, 20, 0.25, null) is 12.5. An interpolator
     * reshapes only the fraction, never the endpoints.
     */
    private static float lerp(float f, float f1, float f2, Interpolator interpolator)
    {
        if(interpolator != null)
            f2 = interpolator.getInterpolation(f2);
        return f + f2 * (f1 - f);
    }

    private static boolean rectEquals(Rect rect, int i, int j, int k, int l)
    {
        return rect.left == i && rect.top == j && rect.right == k && rect.bottom == l;
    }

    static 
    {
        debugPaint = null;
        if(debugPaint != null)
        {
            debugPaint.setAntiAlias(true);
            debugPaint.setColor(0xffff00ff);
        }
    }
}
