/*
 * Drives a single centred button over playback and tracks whether the controls are shown. The host
 * calls showPlaying, showPaused or showEnded. These set the state that picks the icon, and they
 * start or cancel a delayed hide. show, hide and the hide runnable share the mShown flag, so the
 * listener hears onControllerShown or onControllerHidden only on a real change. A touch on hidden
 * controls brings them back.
 */
package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Playback overlay with a centred play / pause / replay button. While the video plays the overlay
 * hides itself after a delay; a touch shows it again. Shown and hidden are reported to the
 * listener, and a click on the button is reported as play/pause or replay by state.
 */
public class ControllerOverlay extends FrameLayout implements View.OnClickListener
{
    public enum State
    {
        PLAYING, PAUSED, ENDED
    }

    public interface ControllerListener
    {
        void onPlayPauseClick();

        void onReplayClick();

        void onControllerShown();

        void onControllerHidden();
    }

    /**
     * How long the controls stay up while playing. startHiding posts the hide this many ms after
     * the call that scheduled it.
     */
    private static final long HIDE_DELAY_MS = 2500;

    private final ImageView mPlayPauseReplay;
    private ControllerListener mListener;
    /**
     * Starts as PAUSED, so the constructor's updateButton shows the play icon before any state is
     * set.
     */
    private State mState = State.PAUSED;
    private boolean mCanReplay = true;
    /**
     * Starts true because the button is visible from construction. The first hide() therefore
     * reports onControllerHidden, and a first show() reports nothing.
     */
    private boolean mShown = true;

    /**
     * Posted and removed through the view's own queue, so the same instance must be used for both;
     * a new Runnable would not cancel a pending one.
     */
    private final Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hide();
        }
    };

    public ControllerOverlay(Context context)
    {
        this(context, null);
    }

    public ControllerOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPlayPauseReplay = new ImageView(context);
        mPlayPauseReplay.setScaleType(ImageView.ScaleType.CENTER);
        mPlayPauseReplay.setOnClickListener(this);
        addView(mPlayPauseReplay, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        updateButton();
    }

    public void setControllerListener(ControllerListener listener)
    {
        mListener = listener;
    }

    public void setCanReplay(boolean canReplay)
    {
        mCanReplay = canReplay;
        updateButton();
    }

    public void setState(State state)
    {
        mState = state;
        updateButton();
    }

    public boolean isEnded()
    {
        return mState == State.ENDED;
    }

    public void showPlaying()
    {
        setState(State.PLAYING);
        // Only shown controls schedule a hide. Hidden ones stay hidden until a touch calls show().
        if(mShown)
        {
            startHiding();
        }
    }

    public void showPaused()
    {
        // Cancelled first so a hide posted while playing cannot fire after pausing. The shown or
        // hidden state is kept as it is.
        cancelHiding();
        setState(State.PAUSED);
    }

    public void showEnded()
    {
        setState(State.ENDED);
        // show() cancels any pending hide and posts no new one, because the state is no longer
        // PLAYING. The end screen therefore stays up.
        show();
    }

    public void showPlayPause()
    {
        // Shows the button only when the controls are logically shown. It does not change mShown
        // or notify the listener.
        mPlayPauseReplay.setVisibility(mShown ? VISIBLE : INVISIBLE);
    }

    public void hidePlayPause()
    {
        mPlayPauseReplay.setVisibility(INVISIBLE);
    }

    /**
     * Shows the controls; while playing they hide again after a delay.
     */
    public void show()
    {
        cancelHiding();
        boolean wasShown = mShown;
        mShown = true;
        mPlayPauseReplay.setVisibility(VISIBLE);
        if(!wasShown && mListener != null)
        {
            mListener.onControllerShown();
        }
        // Each show while playing restarts the delay. For example, a touch at 1000 ms hides the
        // controls at 3500 ms.
        if(mState == State.PLAYING)
        {
            startHiding();
        }
    }

    public void hide()
    {
        cancelHiding();
        boolean wasShown = mShown;
        mShown = false;
        mPlayPauseReplay.setVisibility(INVISIBLE);
        if(wasShown && mListener != null)
        {
            mListener.onControllerHidden();
        }
    }

    public boolean isVisible()
    {
        return mShown;
    }

    public void startHiding()
    {
        // Removed before posting, so repeated calls leave one pending hide timed from the last
        // call.
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable, HIDE_DELAY_MS);
    }

    public void cancelHiding()
    {
        removeCallbacks(mHideRunnable);
    }

    /**
     * Click on the button (or a direct call with null): replay when ended, otherwise play/pause.
     */
    @Override
    public void onClick(View v)
    {
        if(mListener == null)
        {
            return;
        }
        // With replay disabled, ENDED falls through to onPlayPauseClick, matching the play icon
        // updateButton picks for that case.
        if(mState == State.ENDED && mCanReplay)
        {
            mListener.onReplayClick();
        }
        else
        {
            mListener.onPlayPauseClick();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only ACTION_DOWN on hidden controls shows them. A touch while shown neither hides them
        // nor restarts the timer.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN && !mShown)
        {
            show();
        }
        super.onTouchEvent(event);
        // Returns true for every event so the overlay receives the rest of each gesture.
        return true;
    }

    private void updateButton()
    {
        int icon;
        switch(mState)
        {
            case PLAYING:
                icon = android.R.drawable.ic_media_pause;
                break;
            case ENDED:
                icon = mCanReplay ? android.R.drawable.ic_menu_rotate : android.R.drawable.ic_media_play;
                break;
            default:
                icon = android.R.drawable.ic_media_play;
                break;
        }
        mPlayPauseReplay.setImageResource(icon);
    }
}
