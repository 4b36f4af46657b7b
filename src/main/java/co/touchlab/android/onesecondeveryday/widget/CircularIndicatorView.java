/*
 * Stores three non-negative byte counts set by setValues. On each draw it fits a ring of stroked
 * arcs into the padded square area, walking clockwise from the top through project, other and
 * free, each taking 360 degrees times its share of the total. With a total of 0, one full
 * free-coloured ring is drawn. The percentage in the centre comes from the same counts.
 */
package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Storage usage ring: three arcs (free, project, other) proportional to their byte counts, with
 * the used percentage written in the middle.
 */
public class CircularIndicatorView extends View
{
    private static final int COLOR_FREE = 0xFFE0E0E0;
    private static final int COLOR_PROJECT = 0xFF4CAF50;
    private static final int COLOR_OTHER = 0xFF757575;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    private long mFree;
    private long mProject;
    private long mOther;

    public CircularIndicatorView(Context context)
    {
        this(context, null);
    }

    public CircularIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the three segments, in bytes. Negative values count as 0.
     */
    public void setValues(long free, long project, long other)
    {
        mFree = Math.max(0, free);
        mProject = Math.max(0, project);
        mOther = Math.max(0, other);
        invalidate();
    }

    /**
     * Used space (project + other) as a percentage of the total, 0 when there is no total.
     */
    private int getUsedPercent()
    {
        long total = mFree + mProject + mOther;
        // Computed in double, then rounded: project 1, other 2 and free 97 give 3%.
        return total == 0 ? 0 : (int) Math.round(100d * (mProject + mOther) / total);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The ring fits the smaller padded side, so it stays round in a non-square view.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if(size <= 0)
        {
            return;
        }
        float stroke = size / 8f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The stroke is centred on the oval, so the radius is cut by half a stroke on each side to
        // keep the ring inside size: size 160 gives stroke 20 and radius 70.
        float radius = (size - stroke) / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mArcPaint.setStrokeWidth(stroke);

        long total = mFree + mProject + mOther;
        if(total == 0)
        {
            mArcPaint.setColor(COLOR_FREE);
            canvas.drawArc(mOval, 0, 360, false, mArcPaint);
        }
        else
        {
            // -90 degrees is the top of the oval, and positive sweeps run clockwise.
            float start = -90f;
            start = drawSegment(canvas, start, mProject, total, COLOR_PROJECT);
            start = drawSegment(canvas, start, mOther, total, COLOR_OTHER);
            drawSegment(canvas, start, mFree, total, COLOR_FREE);
        }

        mTextPaint.setTextSize(size / 5f);
        // Shifting by half of ascent plus descent centres the text vertically on cy.
        float textY = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(getUsedPercent() + "%", cx, textY, mTextPaint);
    }

    private float drawSegment(Canvas canvas, float start, long value, long total, int color)
    {
        // Returns the end angle for the next segment: free 50, project 30 and other 20 give sweeps
        // of 180, 108 and 72.
        float sweep = 360f * value / total;
        if(sweep > 0)
        {
            mArcPaint.setColor(color);
            canvas.drawArc(mOval, start, sweep, false, mArcPaint);
        }
        return start + sweep;
    }
}
