/*
 * Lets ImageView measure first. When exactly one side is fixed, it then makes the other side match
 * it, within what that side's own spec allows; otherwise the ImageView measurement stands.
 */
package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that keeps a square shape: when only one side is fixed by the layout, the other side
 * takes the same size.
 */
public class AspectImageView extends ImageView
{
    public AspectImageView(Context context)
    {
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Measuring through the superclass first gives getMeasuredWidth and getMeasuredHeight the
        // fixed side's size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean widthExact = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY;
        boolean heightExact = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY;
        if(widthExact && !heightExact)
        {
            int width = getMeasuredWidth();
            // resolveSize keeps the copied size within the spec: for example, width 300 with
            // height AT_MOST 200 gives 300x200.
            setMeasuredDimension(width, View.resolveSize(width, heightMeasureSpec));
        }
        else if(heightExact && !widthExact)
        {
            int height = getMeasuredHeight();
            setMeasuredDimension(View.resolveSize(height, widthMeasureSpec), height);
        }
    }
}
