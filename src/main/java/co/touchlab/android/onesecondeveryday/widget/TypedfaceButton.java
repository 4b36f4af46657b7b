/*
 * A Button whose typeface is picked by an integer from its XML attributes through
 * OseTypeface.getTypefacedFont, and which pads text given to setText with a space on each side
 * when that integer is 1.
 */
package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import co.touchlab.android.onesecondeveryday.R;

public class TypedfaceButton extends Button
{
    private static final String SPACE = " ";

    /**
     * Font index from attribute 0 of the TypedfaceTextView styleable; stays 0 when unset or in
     * edit mode.
     */
    private int mFont;

    public TypedfaceButton(Context context)
    {
        this(context, null);
    }

    public TypedfaceButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TypedfaceButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Inside a layout editor the attribute lookup and font loading are skipped.
        if (!isInEditMode())
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypedfaceTextView, defStyle, 0);

            mFont = a.getInt(0, 0);

            setTypeface(OseTypeface.getTypefacedFont(mFont));

            a.recycle();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        // Font 1 gets its text padded with a space on each side
        text = (mFont == 1) ? SPACE + text + SPACE : text;
        super.setText(text, type);
    }
}
