/*
 * A text span that puts one looked-up typeface and one fixed size from a dimension resource onto
 * both measuring and drawing; getTypfacedTitle wraps a padded title in such a span.
 */
package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import co.touchlab.android.onesecondeveryday.R;

public class TypefaceSpan extends MetricAffectingSpan
{

    private Typeface mTypeface;
    private float mTextSize;

    public TypefaceSpan(Context context, int whichFont, int sizeRes)
    {
        super();

        mTypeface = OseTypeface.getTypefacedFont(whichFont);

        Resources res = context.getResources();
        // getDimension converts the resource to pixels for the current display, the unit
        // TextPaint.setTextSize takes.
        mTextSize = res.getDimension(sizeRes);
    }

    /**
     * Measure and draw state are set identically, so the widths used for layout match what is
     * drawn.
     */
    @Override
    public void updateMeasureState(TextPaint p)
    {
        p.setTypeface(mTypeface);
        p.setTextSize(mTextSize);
    }

    @Override
    public void updateDrawState(TextPaint tp)
    {
        tp.setTypeface(mTypeface);
        tp.setTextSize(mTextSize);
    }

    /*
     * Pads the title with a space on each side and styles it with font 1
     * at the extra-large text size.
     */
    public static SpannableString getTypfacedTitle(Context context, CharSequence title)
    {
        SpannableString s = new SpannableString(" " + title + " ");
        // The span covers the whole padded string, spaces included; EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge outside it.
        s.setSpan(new TypefaceSpan(context, 1, R.dimen.text_xxlarge), 0, s.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

}
