/*
 * Hosts the clip-picking bottom bar: a timebar with thumbnails, play/pause overlay, frame-step
 * buttons, a trim button, a rotate button and a clip-length toggle, all driving a
 * SimpleDemoPlayer. Scrubbing, stepping and play/pause clicks seek the player and call updateTime,
 * which redraws the timebar window and the seconds label. Two 16 ms loops share the main thread:
 * mProgressChecker on mHandler keeps the timebar in step with playback, and mChronoHandler checks
 * whether a one-clip preview has run its full length. setMediaPlayer and setDuration must be
 * called before playback or scrubbing, because every path reads mPlayer and mVideoDuration.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.VideoClipperActivity;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;
import co.touchlab.android.onesecondeveryday.video.player.SimpleDemoPlayer;
import co.touchlab.android.onesecondeveryday.widget.ControllerOverlay;
import co.touchlab.android.onesecondeveryday.widget.TimeBar;

import java.text.DecimalFormat;

/**
 * Common playback controller for the mExoPlayer.
 */
public class ExoPlayerController extends RelativeLayout implements ControllerOverlay.ControllerListener, TimeBar.TimeBarListener {

    //Message handled by mChronoHandler to check the trim preview
    private static final int MSG_HANDLE_PREVIEW = 0;

    /**
     * Width 0 with weight 1 gives each thumbnail an equal share of the container's width; this one
     * instance is shared by every added thumbnail.
     */
    private static final ViewGroup.LayoutParams THUMBNAIL_LAYOUT_PARAMS =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    /**
     * Step size in milliseconds for the back and forward buttons.
     */
    private static final int SEEK_SKIP_DURATION = 33;

    private final Handler mHandler = new Handler();
    /**
     * Re-posted by checkActualStart until the player has reached the preview start; cancelled
     * whenever a preview is abandoned.
     */
    Runnable checkActualStartRunnable = new Runnable() {
        @Override
        public void run() {
            checkActualStart();
        }
    };
    private LinearLayout mThumbnailContainer;
    private TextView scrubberTimeText;

    /**
     * Starts the preview ticks once the player has reached the preview start time
     */
    private void checkActualStart() {
        // If the player is still short of the start, the retry waits for the remaining gap plus 10
        // ms; e.g. start 5000 and position 4900 retries after 110 ms.
        int currentPosition = (int) mPlayer.getCurrentPosition();
        if (currentPosition >= mPreviewStartTime) {
            toggleChronometerTick(true);
        } else {
            //Try running again after needed time has passed
            mHandler.postDelayed(checkActualStartRunnable, mPreviewStartTime - currentPosition + 10);
        }
    }

    /**
     * Loops every 16 ms only while the player is playing; once playback pauses, no further message
     * is queued and the loop ends on its own.
     */
    private Handler mChronoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mPlayer.isPlaying()) {
                if (mPlayingPreview) {
                    handlePreview();
                }
                sendMessageDelayed(Message.obtain(this, MSG_HANDLE_PREVIEW), 16);
            }
        }
    };

    private ExoPlayerControllerCallback mControllerCallbacks;
    private boolean mPlayingPreview;
    /**
     * Position in ms where the current preview began; handlePreview measures elapsed time from it
     * and seeks back to it when the preview ends.
     */
    private int mPreviewStartTime;
    private View mSeekControllerContainer;
    private View mRoot;
    private SimpleDemoPlayer mPlayer;
    private ControllerOverlay mController;
    private TimeBar mTimeBar;
    /**
     * Length of the loaded video in ms, set through setDuration; until then it stays 0 and the
     * end-of-video clamps compute from 0.
     */
    private int mVideoDuration;

    private TextView mToolTip;
    private TextView mSuperSecondTv;
    /**
     * Selects the longer clip length in getVideoClipLength and the label and colour shown on
     * mSuperSecondTv.
     */
    private boolean mSuperSecondsActive;

    /**
     * Reschedules itself every 16 ms until monitorProgress(false) clears mHandler, so the timebar
     * follows the playing position.
     */
    private Runnable mProgressChecker = new Runnable() {
        @Override
        public void run() {
            int pos = (int) mPlayer.getCurrentPosition();
            updateTime(pos);
            mHandler.postDelayed(mProgressChecker, 16);
        }
    };

    /**
     * Shows milliseconds as seconds with two decimals, e.g. 1234 ms becomes "1.23".
     */
    DecimalFormat scrubberTimeFormat = new DecimalFormat("#0.00");

    public ExoPlayerController(Context context) {
        super(context);
        init(context);
    }

    public ExoPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExoPlayerController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExoPlayerController(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the bar layout directly into this view, so onFinishInflate can find every child
        // by id.
        inflater.inflate(R.layout.clipper_bottom_bar, this, true);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes every touch so taps on empty parts of the bar do not pass through to views
        // behind it.
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Also marks that the children are bound; updatePausePlay does nothing until mRoot and
        // mController are set here.
        mRoot = this;

        mController = (ControllerOverlay) findViewById(R.id.clip_controller);
        mController.setControllerListener(this);
        mController.setCanReplay(true);

        mThumbnailContainer = (LinearLayout) findViewById(R.id.timebar_thumbs);

        mTimeBar = (TimeBar) findViewById(R.id.timebar);
        mTimeBar.setListener(this);

        scrubberTimeText = (TextView) findViewById(R.id.scrubberTimeText);

        mSuperSecondTv = (TextView) findViewById(R.id.super_second);
        mSuperSecondTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mSuperSecondsActive = !mSuperSecondsActive;
                if (mSuperSecondsActive) {
                    // Log that super seconds was selected
                    FlurryHelper.logSuperSecondSelected();
                }
                updateSuperSecondDisplay();
            }
        });

        mSeekControllerContainer = findViewById(R.id.clip_seek_controller);
        // The interpolator is applied once here and is kept for the slide animations in
        // onControllerShown and onControllerHidden.
        mSeekControllerContainer.animate().setInterpolator(new DecelerateInterpolator());

        OnClickListener seekBtnListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean forward = view.getId() == R.id.btn_seek_forward;
                seekForwardOrBack(forward);
            }
        };

        findViewById(R.id.btn_seek_back).setOnClickListener(seekBtnListener);
        findViewById(R.id.btn_seek_forward).setOnClickListener(seekBtnListener);

        findViewById(R.id.trim).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControllerCallbacks != null) {
                    mControllerCallbacks.onTrimClicked();
                }
            }
        });

        findViewById(R.id.btn_rotate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mControllerCallbacks.onRotateClicked();
            }
        });

        mToolTip = (TextView) findViewById(R.id.clip_tooltip);

        // The tooltip appears only while the hasScrubbed preference is unset; showTooltipIfNeeded
        // sets it when its entrance animation finishes, so it is shown until one full entrance.
        mToolTip.setVisibility(AppPreferences.getInstance(getContext()).hasScrubbed() ? GONE : VISIBLE);

        showTooltipIfNeeded();

        // Deferred to a later main-thread message so the first label and timebar update run after
        // inflation has completed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateSuperSecondDisplay();
            }
        });
    }

    public void updateSuperSecondDisplay() {
        // Redraws the label and the timebar window, since a toggle changes getVideoClipLength and
        // so the window width.
        int superSecondColor = mSuperSecondsActive ? getResources().getColor(R.color.material_green) :
                Color.BLACK;

        mSuperSecondTv.setTextColor(superSecondColor);
        mSuperSecondTv.setText(mSuperSecondsActive ? R.string.super_seconds_1_5 : R.string.super_seconds_1);

        // Update timeline text.
        updateTime(mTimeBar.getScrubberTime());
    }

    private void seekForwardOrBack(boolean forward) {
        TouchlabLog.ua(VideoClipperActivity.class, "seekFrowardOrBack - forward? " + forward);

        // Every step fades the tooltip at once and pauses playback before seeking.
        hideTooltip(false); //do not delay hide
        pausePlayback();

        int seekPosition = mTimeBar.getScrubberTime();

        int seekTime;
        if (forward) {
            seekTime = seekPosition + SEEK_SKIP_DURATION;
        } else {
            // Stepping back clamps at 0, e.g. scrubber at 20 gives 0 rather than -13.
            seekTime = Math.max(0, seekPosition - SEEK_SKIP_DURATION);
        }

        // EDGE CASE: If the clip would run past the end of the video, anchor it so it ends at the end of the video.
        if (forward && (mVideoDuration - seekTime) < getVideoClipLength()) {
            // Example: with a 10000 ms video and a 1000 ms clip, stepping from 8980 gives 9013,
            // which leaves only 987 ms, so the seek is pulled back to 9000.
            seekTime = mVideoDuration - getVideoClipLength();
        }

        mPlayer.seekTo(seekTime);
        updateTime(seekTime);
    }

    /**
     * Called when the player finishes; stops both loops and parks the player at the last position
     * where a full clip still fits.
     */
    public void playbackEnded() {
        pausePlayback();
        getPlaybackController().showEnded();
        monitorProgress(false);

        //Go back to end of preview window
        mPlayer.seekTo(mVideoDuration - getVideoClipLength());
        updateTime(mVideoDuration - getVideoClipLength());
        toggleChronometerTick(false);
    }

    private void toggleChronometerTick(boolean start) {
        Debug.i("toggleChronometerTick " + start);
        if (start) {
            // The message is delivered through mChronoHandler; removeMessages on the same handler
            // with the same what value cancels it.
            mChronoHandler.sendMessage(
                    Message.obtain(mHandler, MSG_HANDLE_PREVIEW));
        } else {
            mChronoHandler.removeMessages(MSG_HANDLE_PREVIEW);
        }
    }

    public void monitorProgress(boolean toMonitor) {
        if (toMonitor) {
            mHandler.post(mProgressChecker);
        } else {
            // Passing null clears every runnable and message on mHandler, including the progress
            // checker and any pending checkActualStartRunnable.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void handlePreview() {
        int pos = (int) mPlayer.getCurrentPosition();

        Debug.i("handlePreview at " + pos + ". Preview started at " + mPreviewStartTime);
        // Example: preview started at 3000 and position 4010 with a 1000 ms window gives 1010, so
        // the preview stops and rewinds to 3000.
        int previewTimeElapsed = pos - mPreviewStartTime;

        long windowSize = getVideoClipLength();

        if (previewTimeElapsed >= windowSize) {
            Debug.d("Preview length " + previewTimeElapsed);
            pausePlayback();
            mController.showPlayPause();
            // Rewinding to the preview start lets a second play repeat the same clip; the pause
            // also stops the mChronoHandler loop.
            mPlayer.seekTo(mPreviewStartTime);
            mPlayingPreview = false;
        }
    }

    @Override
    public void onScrubberClick(int position, boolean playPreviewClip) {
        //disable progress monitoring while Chronometer ticks are looping
        monitorProgress(false);
        // Monitoring is cleared before checkActualStart, so any retry it posts to mHandler is not
        // swept away by that clear.
        if (playPreviewClip) {
            mPlayingPreview = true;
            mPreviewStartTime = position;
            mPlayer.seekTo(position);
            mPlayer.start();
            mController.hidePlayPause();
            mController.showPlaying();
            checkActualStart();
        } else {
            mPlayingPreview = false;
            mHandler.removeCallbacks(checkActualStartRunnable);
            toggleChronometerTick(false);

            // Without a preview, the player only seeks to the scrubber position and stays paused.
            mPlayer.seekTo(mTimeBar.getScrubberTime());
            mController.hidePlayPause();
            pausePlayback();
        }
    }

    @Override
    public void onScrubbingStart() {
        // Cancels any running preview and both loops before the user drags, so neither can move
        // the player mid-scrub.
        mPlayingPreview = false;
        mHandler.removeCallbacks(checkActualStartRunnable);
        toggleChronometerTick(false);

        //disable progress monitoring while Chronometer ticks are looping
        monitorProgress(false);
        pausePlayback();
        // unlock ControllerOverlay
        mController.cancelHiding();
        mController.showPlaying();

        hideTooltip(false);//Do not delay hiding
    }

    @Override
    public void onScrubbingEnd(int time) {
        TouchlabLog.ua(VideoClipperActivity.class, "onScrubbingEnd time = " + time);

        int startTime = time;

        // EDGE CASE: If the clip would run past the end of the video, anchor it so it ends at the end of the video.
        if (time >= mVideoDuration - getVideoClipLength()) {
            startTime = mVideoDuration - getVideoClipLength();
        }

        mPlayer.seekTo(startTime);
        updateTime(startTime);
    }

    @Override
    public void onScrubbingUpdate(int time) {

    }

    private void updateTime(int time) {
        // The timebar gets the position, total duration and clip length so it can draw the
        // selected window.
        mTimeBar.setTime(time, mVideoDuration, getVideoClipLength());
        scrubberTimeText.setText(scrubberTimeFormat.format(time / 1000d));
    }

    public void setMediaPlayer(SimpleDemoPlayer player) {
        mPlayer = player;
        // May run before onFinishInflate; updatePausePlay then returns early and the overlay keeps
        // its inflated state.
        updatePausePlay();
    }

    private void updatePausePlay() {
        if (mRoot == null || mController == null) return;

        if (mPlayer.isPlaying()) {
            mController.showPlaying();
        } else {
            mController.showPaused();
        }
    }

    @Override
    public void onPlayPauseClick() {
        int pos = (int) mPlayer.getCurrentPosition();
        TouchlabLog.ua(VideoClipperActivity.class, "onPlayPause at " + ((double) pos / 1000));

        hideTooltip(false);//Do not delay hiding
        // Pausing shows the exact stopped position; playing restarts from the scrubber time, not
        // from where the player last stopped.
        if (mPlayer.isPlaying()) {
            //disable progress monitoring while Chronometer ticks are looping
            monitorProgress(false);
            toggleChronometerTick(false);
            pausePlayback();
            updateTime(pos);
        } else {
            mPlayer.seekTo(mTimeBar.getScrubberTime());
            monitorProgress(true);
            startPlayback();
            toggleChronometerTick(true);
        }
    }

    public int getScrubberTime() {
        return mTimeBar.getScrubberTime();
    }

    /**
     * Window length in ms used by every end-of-video clamp, the preview cutoff and the timebar
     * drawing.
     */
    public int getVideoClipLength() {
        return mSuperSecondsActive ? Constants.SUPER_SECOND : Constants.ONE_SECOND;
    }

    public void startPlayback() {
        TouchlabLog.ua(VideoClipperActivity.class, "playVideo at = " + mPlayer.getCurrentPosition());
        // Starts the progress loop on every call, including from onPlayPauseClick and
        // onReplayClick.
        monitorProgress(true);
        mPlayer.start();
        mController.showPlaying();
    }

    public void pausePlayback() {
        TouchlabLog.ua(VideoClipperActivity.class, "pauseVideo at = " + mPlayer.getCurrentPosition());
        mPlayer.pause();
        mController.showPaused();
    }

    @Override
    public void onControllerShown() {
        // These paths use the callbacks without a null check, so setExoControllerCallbacks must
        // run before the overlay is shown or hidden.
        mControllerCallbacks.onShowController(true);
        mSeekControllerContainer.animate().translationY(0);
    }

    @Override
    public void onControllerHidden() {
        mControllerCallbacks.onShowController(false);
        // Slides the seek buttons down by their own height, moving them out of the bar while the
        // overlay is hidden.
        mSeekControllerContainer.animate().translationY(mSeekControllerContainer.getHeight());
        hideTooltip(false);//Do not delay hiding
    }

    @Override
    public void onReplayClick() {
        TouchlabLog.ua(VideoClipperActivity.class, "onReplayClick");
        mPlayer.seekTo(0);
        startPlayback();
    }

    public void toggleControllerVisibility() {
        if (mController.isVisible()) {
            mController.hide();
        } else {
            mController.show();
        }
    }

    public void showController() {
        mController.show();
    }

    public ControllerOverlay getPlaybackController() {
        return mController;
    }

    public void setDuration(int duration) {
        mVideoDuration = duration;
        updateTime(mTimeBar.getScrubberTime());
    }

    public void showSuperSeconds(boolean shouldShow) {
        mSuperSecondTv.setVisibility(shouldShow ? VISIBLE : GONE);
    }

    public void addTimeBarThumbnail(Bitmap bitmap) {
        final ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // A null bitmap adds nothing; otherwise the view is added on the container's message
        // queue, so thumbnails appear in call order.
        if (bitmap != null) {
            image.setImageBitmap(bitmap);

            mThumbnailContainer.post(new Runnable() {
                @Override
                public void run() {
                    mThumbnailContainer.addView(image, THUMBNAIL_LAYOUT_PARAMS);
                }
            });
        }
    }

    private void showTooltipIfNeeded() {
        if (mToolTip.getVisibility() != GONE) {
            mToolTip.setScaleX(0.5f);
            mToolTip.setScaleY(0.5f);
            mToolTip.setAlpha(0);
            post(new Runnable() {
                @Override
                public void run() {
                    // Runs after layout so getHeight is measured; the tooltip then rises from one
                    // height below, growing from half size and fading in after 800 ms.
                    mToolTip.setTranslationY(mToolTip.getHeight());
                    mToolTip.animate()
                            .scaleX(1).scaleY(1)
                            .setStartDelay(800)
                            .translationY(0)
                            .alpha(1)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    AppPreferences.getInstance(getContext()).setHasScrubbed();
                                }
                            });
                }
            });
        }
    }

    private void hideTooltip(boolean animationDelay) {
        // Skips tooltips that are gone or already transparent; the delay is 2000 ms when
        // requested, otherwise none.
        if (mToolTip.getVisibility() != GONE && mToolTip.getAlpha() != 0) {
            mToolTip.animate()
                    .alpha(0)
                    .setStartDelay(animationDelay ? 2000 : 0);
        }
    }

    public void setExoControllerCallbacks(ExoPlayerControllerCallback controllerCallbacks) {
        this.mControllerCallbacks = controllerCallbacks;
    }

    /**
     * Actions the bar hands to its host: trim and rotate clicks and overlay visibility changes.
     */
    public interface ExoPlayerControllerCallback {
        void onTrimClicked();

        void onRotateClicked();

        void onShowController(boolean show);

        void onBackClicked();
    }

}
