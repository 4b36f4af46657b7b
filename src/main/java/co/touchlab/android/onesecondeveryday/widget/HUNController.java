package co.touchlab.android.onesecondeveryday.widget;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Heads-up notification bar: a coloured text bar laid over the top of the window content. The
 * colour follows the state; with auto-hide the bar goes away by itself after a while, a
 * persistent bar stays until hidden.
 */
public class HUNController
{
    public enum State
    {
        Good(0xFF4CAF50), Warning(0xFFFF9800), Error(0xFFF44336);

        final int color;

        State(int color)
        {
            this.color = color;
        }
    }

    static final int DEFAULT_SHOW_MILLIS = 3000;

    private final TextView mBar;
    private boolean mAutoHide;
    private boolean mPersistent;

    private final Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mBar.setVisibility(View.GONE);
        }
    };

    /**
     * @param root window root (decor view); the bar goes into its content frame.
     */
    public HUNController(View root)
    {
        mBar = new TextView(root.getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                root.getResources().getDisplayMetrics());
        mBar.setPadding(padding, padding, padding, padding);
        mBar.setGravity(Gravity.CENTER);
        mBar.setTextColor(Color.WHITE);
        mBar.setVisibility(View.GONE);
        setState(State.Good);

        View content = root.findViewById(android.R.id.content);
        ViewGroup parent = (ViewGroup) (content instanceof ViewGroup ? content : root);
        parent.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setState(State state)
    {
        mBar.setBackgroundColor(state.color);
    }

    public void setText(String text)
    {
        mBar.setText(text);
    }

    /**
     * VISIBLE shows the bar (hidden again after a default time when auto-hide is on); GONE or
     * INVISIBLE hides it.
     */
    public void setVisibility(int visibility)
    {
        if(visibility == View.VISIBLE)
        {
            show(DEFAULT_SHOW_MILLIS);
        }
        else
        {
            mBar.removeCallbacks(mHideRunnable);
            mBar.setVisibility(visibility);
        }
    }

    public void setAutoHide(boolean autoHide)
    {
        mAutoHide = autoHide;
    }

    /**
     * A persistent bar is shown at once and never hides by itself.
     */
    public void setPersistent(boolean persistent)
    {
        mPersistent = persistent;
        if(persistent)
        {
            show(0);
        }
    }

    /**
     * Shows the bar for the given time (when auto-hide is on and the bar is not persistent).
     */
    public void showFor(Activity activity, int millis)
    {
        if(activity.isFinishing())
        {
            return;
        }
        show(millis);
    }

    private void show(int millis)
    {
        mBar.removeCallbacks(mHideRunnable);
        mBar.setVisibility(View.VISIBLE);
        mBar.bringToFront();
        if(mAutoHide && !mPersistent && millis > 0)
        {
            mBar.postDelayed(mHideRunnable, millis);
        }
    }
}
