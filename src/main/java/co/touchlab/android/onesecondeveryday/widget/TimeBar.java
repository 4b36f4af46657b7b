package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Scrubber bar of the clipper: shows how far the video has played and the clip window (the
 * clip length starting at the scrubber). A drag moves the scrubber (start, update, end, then a
 * click with the preview flag set); a tap moves it to the tapped time (click without the flag).
 */
public class TimeBar extends View
{
    public interface TimeBarListener
    {
        /**
         * @param time          scrubber time in ms
         * @param playPreview   true after a drag (play the chosen clip), false for a plain tap
         */
        void onScrubberClick(int time, boolean playPreview);

        void onScrubbingStart();

        void onScrubbingUpdate(int time);

        void onScrubbingEnd(int time);
    }

    private static final int COLOR_BAR = 0x66000000;
    private static final int COLOR_PROGRESS = 0x99FFFFFF;
    private static final int COLOR_WINDOW = 0xFF4CAF50;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;

    private TimeBarListener mListener;
    private int mCurrentTime;
    private int mTotalTime;
    private int mClipLength;

    private boolean mScrubbing;
    private float mDownX;

    public TimeBar(Context context)
    {
        this(context, null);
    }

    public TimeBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(TimeBarListener listener)
    {
        mListener = listener;
    }

    /**
     * Time at the scrubber, in ms: the start of the clip window.
     */
    public int getScrubberTime()
    {
        return mCurrentTime;
    }

    /**
     * Moves the scrubber to currentTime. Ignored for the position while the user drags.
     */
    public void setTime(int currentTime, int totalTime, int clipLength)
    {
        mTotalTime = Math.max(0, totalTime);
        mClipLength = Math.max(0, clipLength);
        if(!mScrubbing)
        {
            mCurrentTime = clamp(currentTime);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(!isEnabled() || mTotalTime <= 0)
        {
            return false;
        }
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if(!mScrubbing && Math.abs(event.getX() - mDownX) > mTouchSlop)
                {
                    mScrubbing = true;
                    if(mListener != null)
                    {
                        mListener.onScrubbingStart();
                    }
                }
                if(mScrubbing)
                {
                    mCurrentTime = timeAt(event.getX());
                    invalidate();
                    if(mListener != null)
                    {
                        mListener.onScrubbingUpdate(mCurrentTime);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean dragged = mScrubbing;
                mCurrentTime = dragged ? timeAt(event.getX()) : timeAt(mDownX);
                mScrubbing = false;
                invalidate();
                if(mListener != null)
                {
                    if(dragged)
                    {
                        mListener.onScrubbingEnd(mCurrentTime);
                    }
                    mListener.onScrubberClick(mCurrentTime, dragged);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if(mScrubbing)
                {
                    mScrubbing = false;
                    if(mListener != null)
                    {
                        mListener.onScrubbingEnd(mCurrentTime);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        if(width <= 0 || bottom <= top)
        {
            return;
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_BAR);
        canvas.drawRect(left, top, left + width, bottom, mPaint);
        if(mTotalTime <= 0)
        {
            return;
        }

        float start = left + xOffset(mCurrentTime, width);
        float end = left + xOffset(Math.min(mTotalTime, mCurrentTime + mClipLength), width);

        // Played part, up to the scrubber.
        mPaint.setColor(COLOR_PROGRESS);
        canvas.drawRect(left, bottom - (bottom - top) / 8f, start, bottom, mPaint);

        // Clip window.
        float stroke = Math.max(2f, (bottom - top) / 14f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(COLOR_WINDOW);
        canvas.drawRect(start + stroke / 2, top + stroke / 2, Math.max(start + stroke, end - stroke / 2),
                bottom - stroke / 2, mPaint);

        // Scrubber handle.
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(start, top, start + stroke * 2, bottom, mPaint);
    }

    private float xOffset(int time, int width)
    {
        return (float) width * time / mTotalTime;
    }

    private int timeAt(float x)
    {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if(width <= 0)
        {
            return mCurrentTime;
        }
        return clamp(Math.round((x - getPaddingLeft()) * mTotalTime / width));
    }

    /**
     * Keeps the time inside the video, and the clip window too when the video is long enough.
     */
    private int clamp(int time)
    {
        int max = mTotalTime > mClipLength ? mTotalTime - mClipLength : mTotalTime;
        return Math.max(0, Math.min(time, max));
    }
}
