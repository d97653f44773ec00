/*
 * A text span that applies one typeface, loaded from the assets once in the constructor, to every
 * run it covers.
 */
package helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the typeface loaded from the assets' fonts/ folder under the given file name.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontName) {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
    }

    /**
     * The typeface is set when measuring as well as when drawing, so line widths match the glyphs
     * that are drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
