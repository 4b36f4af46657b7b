/*
 * Lets the user pick a short clip out of a video: it resolves the incoming content URI to a local
 * file path, plays that file, and lets the user choose a start time by scrubbing, stepping or
 * previewing. Resolution runs as a ProcessUriTask on a task queue; its result comes back through
 * onEventMainThread, which sets the file URI and hands it to the player. Player callbacks
 * (onReady, onComplete, onError) and time bar callbacks all drive one shared state: the scrubber
 * time in the time bar is the clip start, and calcClipLength gives the clip length. Two handlers
 * poll playback every 100 ms, one to move the time bar and one to end preview clips. Trimming
 * hands the start, length and rotation to a clipping task, to the calling activity as a result, or
 * to an email dialog first.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.ProcessUriTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.ui.BroadcastSender;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;
import co.touchlab.android.onesecondeveryday.util.SystemUiHider;
import co.touchlab.android.onesecondeveryday.video.TimelineThumbsTask;
import co.touchlab.android.onesecondeveryday.widget.ControllerOverlay;
import co.touchlab.android.onesecondeveryday.widget.CustomVideoView;
import co.touchlab.android.onesecondeveryday.widget.TimeBar;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.google.android.exoplayer2.ExoPlaybackException;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VideoClipperActivity extends BaseSecondaryActivity implements
        DialogInterface.OnDismissListener,
        SystemUiHider.OnVisibilityChangeListener,
        ControllerOverlay.ControllerListener,
        CustomVideoView.OnPlayerCompleted,
        CustomVideoView.OnPlayerError,
        CustomVideoView.OnPlayerReady,
        TimeBar.TimeBarListener {
    public static final String EXTRA_SUBMITTED_CHALLENGE = "submitted_challenge";

    /**
     * Step size in milliseconds for the seek buttons; setTimeBarProgress also uses it to decide
     * whether one more forward step still leaves room for a full clip.
     */
    private static final int SEEK_SKIP_DURATION = 33;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the saved position is
     * the scrubber time, not the player position.
     */
    private static final String STATE_VIDEO_POSITION = "video_pos";
    private static final String STATE_VIDEO_PATH = "video_path";
    private static final String STATE_VIDEO_URI = "video_uri";
    private static final String STATE_FILE_READY = "video_ready";
    private static final String STATE_WAS_PLAYING = "was_playing";
    private static final String STATE_SUPERSEC_ACTIVE = "supersec_active";

    private static final int NUM_OF_THUMBS = 8;

    private static final int FILE_OBSERVER_MASK = 8;

    private static final int TAG_CHARACTER_LIMIT = 20;

    private static final String STATE_VIDEO_ROTATION = "video_rotation";
    private static final String STATE_PLAYBACK_FINISHED = "state_playback_finished";

    private static final int TICK_WHAT = 0;
    public static final int SEEK_TO_LIMIT = 30000;

    private final Handler mHandler = new Handler();

    private CustomVideoView mVideoView;
    private ImageButton mSeekBackBtn;
    private ImageButton mSeekForwardBtn;
    private LinearLayout mThumbnailContainer;
    private TextView mSuperSecondTV;
    private ImageButton mRotateButton;
    private TimeBar mTimeBar;

    private View progressBar;

    private View mBottomBar;
    private ControllerOverlay mController;
    private TextView mScrubberTimeText;

    /**
     * Player position captured in onPause and re-applied in onReady when the activity was not
     * restored from a bundle.
     */
    private int mVideoPosition = 0;
    private int mVideoDuration = 0;
    private boolean mHasPaused = false;
    /**
     * True only between a bundle restore and the next onReady, which then uses
     * restoredVideoPosition instead of mVideoPosition.
     */
    private boolean mWasRestored = false;
    private boolean mVideoWasPlaying = false;
    private boolean mIsPlaybackCompleted = false;
    private String mSrcVideoPath = null;
    /**
     * True once the source video has a local file path; it decides whether onCreate starts a
     * ProcessUriTask or prepares the player at once.
     */
    private boolean fileReady = false;

    private Day mDay;
    private Timeline mTimeline;
    private boolean superSecond = false;
    /**
     * Guards the one-time setup in onReady; onPause sets it back to true so the setup runs again
     * after the player is resumed.
     */
    private boolean mIsFirstPlayerReady = true;
    private boolean mIsThumbsGenerated = false;
    private int mVideoRotation = 0;
    private ActionBar actionBar;
    private Context mContext;
    private Integer restoredVideoPosition;

    private int challengeId;

    private TextView mToolTip;

    /**
     * Moves the time bar to the player position every 100 ms while playback is monitored; it
     * reposts itself until monitorProgress(false) clears mHandler.
     */
    private Runnable mProgressChecker = new Runnable() {
        public void run() {
            int currentPosition = mVideoView.getCurrentPosition();
            setTimeBarProgress(currentPosition);
            mHandler.postDelayed(mProgressChecker, 100);
        }
    };
    private boolean inPreroll;
    private Uri contentUri;
    /** Whether or not we're playing a preview clip, initiated by scrubber touch */
    private boolean mPlayingPreview;
    /** At what time preview clip begins */
    private int mPreviewStartTime;

    /**
     * Builds the launch intent; the extra keys set here are the ones onCreate and trimVideo read
     * back.
     */
    public static Intent getIntent(final Activity activity, final Uri uri, final Timeline timeline, final Day day, boolean isAppRecord) {
        return new Intent(activity, VideoClipperActivity.class)
                .setData(uri)
                .putExtra("timeline", timeline)
                .putExtra("day", day)
                .putExtra("from_app", isAppRecord);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Set before super.onCreate so the first onReady after creation always runs its setup.
        mIsFirstPlayerReady = true;
        mContext = getApplicationContext();
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        mTimeline = (Timeline) intent.getSerializableExtra("timeline");
        mDay = (Day) intent.getSerializableExtra("day");
        // Defaults to -1 when the caller passed no challenge id.
        challengeId = intent.getIntExtra("challenge_id", -1);

        // A saved bundle means the URI may already have been resolved, so the path, URI and
        // fileReady flag come from it and no new ProcessUriTask is needed.
        if (savedInstanceState != null) {
            mSrcVideoPath = savedInstanceState.getString(STATE_VIDEO_PATH);
            contentUri = savedInstanceState.getParcelable(STATE_VIDEO_URI);
            fileReady = savedInstanceState.getBoolean(STATE_FILE_READY);
            mWasRestored = true;
            mVideoWasPlaying = savedInstanceState.getBoolean(STATE_WAS_PLAYING);
            superSecond = savedInstanceState.getBoolean(STATE_SUPERSEC_ACTIVE);
            // Kept in its own field because onReady only applies it when mWasRestored is set.
            restoredVideoPosition = savedInstanceState.getInt(STATE_VIDEO_POSITION, 0);
            mVideoRotation = savedInstanceState.getInt(STATE_VIDEO_ROTATION, 0);
            mIsPlaybackCompleted = savedInstanceState.getBoolean(STATE_PLAYBACK_FINISHED, false);
        }

        // Without a resolved file, the intent URI is processed in the background; the player is
        // prepared later from onEventMainThread.
        if (!fileReady) {
            contentUri = intent.getData();

            processUri();
        }

        initViews();

        actionBar = getSupportActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);

        // Only a restored, already resolved file can be played right away; otherwise the progress
        // bar stays visible until the path arrives.
        if (fileReady) {
            preparePlayer();
        }
        setUpSuperSeconds();
        showTooltip();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Hides the loading indicator and loads contentUri into the player; onReady follows once the
     * player is ready.
     */
    public void preparePlayer() {
        progressBar.setVisibility(View.GONE);
        mVideoView.setVideoURI(contentUri);
    }

    /**
     * Skips queueing when a ProcessUriTask is already pending, so recreating the activity while
     * one runs does not start a second.
     */
    public void processUri() {
        final TaskQueue taskQueue = TaskQueue.loadQueueDefault(this);
        if (!TaskQueueHelper.hasTasksOfType(taskQueue, ProcessUriTask.class)) {
            TouchlabLog.d(getClass(), "Processing uri: " + contentUri.toString());
            taskQueue.execute(new ProcessUriTask(contentUri));
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_clipper);
        mScrubberTimeText = (TextView) findViewById(R.id.scrubberTimeText);

        progressBar = findViewById(R.id.loader_progress);

        // Only the CustomVideoView is used for playback; the older view in the layout is hidden.
        findViewById(R.id.clip_video_view_old).setVisibility(View.GONE);

        mVideoView = (CustomVideoView) findViewById(R.id.clip_video_view);

        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);

        mController = (ControllerOverlay) findViewById(R.id.clip_controller);
        mController.setControllerListener(this);
        mController.setCanReplay(true);

        mBottomBar = findViewById(R.id.clip_seek_controller);

        mTimeBar = (TimeBar) findViewById(R.id.timebar);
        mTimeBar.setListener(this);

        mThumbnailContainer = (LinearLayout) findViewById(R.id.timebar_thumbs);

        View.OnClickListener seekListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both seek buttons share this listener; the clicked view decides the direction.
                seekForwardOrBack(mSeekForwardBtn.equals(v));
            }
        };

        mSeekBackBtn = (ImageButton) findViewById(R.id.btn_seek_back);
        mSeekBackBtn.setOnClickListener(seekListener);
        mSeekForwardBtn = (ImageButton) findViewById(R.id.btn_seek_forward);
        mSeekForwardBtn.setOnClickListener(seekListener);
        mRotateButton = (ImageButton) findViewById(R.id.btn_rotate);
        mSuperSecondTV = (TextView) findViewById(R.id.super_second);
        mToolTip = (TextView) findViewById(R.id.clip_tooltip);

        // The tooltip starts hidden once the scrubbing preference has been set, which showTooltip
        // does at the end of its animation.
        mToolTip.setVisibility(AppPreferences.getInstance(this).hasScrubbed() ? View.GONE : View.VISIBLE);

        View trimBtn = findViewById(R.id.trim);
        trimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TouchlabLog.ua(VideoClipperActivity.class, "trim clicked");
                trimVideo();
            }
        });

        mRotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Turns by 90 degrees and wraps at 360, e.g. 270 + 90 gives 0; the value is saved
                // in the bundle and passed on when trimming.
                if (mVideoView != null) {
                    mVideoRotation += 90;
                    mVideoRotation %= 360;
                    mVideoView.setRotation(mVideoRotation);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback never resumes by itself here; onReady restarts it only if it was playing before
        // the pause.
        mController.setState(ControllerOverlay.State.PAUSED);
        mVideoView.resume();
        mVideoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHasPaused = true;
        // Position and play state are captured before suspending so onReady can restore them after
        // the player comes back.
        mVideoPosition = mVideoView.getCurrentPosition();
        // Makes the next onReady rerun its setup, which seeks back to mVideoPosition.
        mIsFirstPlayerReady = true;
        mVideoWasPlaying = mVideoView.isPlaying();
        mVideoView.setVisibility(View.INVISIBLE);
        mVideoView.suspend();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_VIDEO_URI, contentUri);
        outState.putString(STATE_VIDEO_PATH, mSrcVideoPath);
        outState.putBoolean(STATE_FILE_READY, fileReady);

        outState.putInt(STATE_VIDEO_ROTATION, mVideoRotation);
        // Saves the scrubber time, i.e. the chosen clip start, rather than the current player
        // position.
        outState.putInt(STATE_VIDEO_POSITION, mTimeBar.getScrubberTime());
        outState.putBoolean(STATE_WAS_PLAYING, mVideoWasPlaying);
        outState.putBoolean(STATE_SUPERSEC_ACTIVE, superSecond);
        outState.putBoolean(STATE_PLAYBACK_FINISHED, mIsPlaybackCompleted);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Stops both polling handlers before releasing the player so no queued tick reads a
        // stopped player.
        toggleChronometerTick(false);
        monitorProgress(false);
        mVideoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * Stopping clears every callback and message on mHandler, which also drops a pending
     * checkActualStart re-check.
     */
    private void monitorProgress(boolean start) {
        if (start) {
            mHandler.post(mProgressChecker);
        } else {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPlayPauseClick() {

        // Read before pausing so the time bar can be set to exactly where playback stopped.
        int currentPosition = mVideoView.getCurrentPosition();
        TouchlabLog.ua(VideoClipperActivity.class, "onPlayPause at " + currentPosition / 1000d);

        hideTooltip(false);
        if (mVideoView.isPlaying()) {
            pauseVideo();
            toggleChronometerTick(false);
            Log.w("setTimeBarProgress", "onPlayPauseClick - " + currentPosition);
            setTimeBarProgress(currentPosition);
        } else {
            playClip();
        }
    }

    /**
     * Playback always starts from the scrubber time, so play begins at the chosen clip start
     * rather than wherever the player last stopped.
     */
    private void playClip() {
        mVideoView.seekTo(mTimeBar.getScrubberTime());
        playVideo();
        toggleChronometerTick(true);
    }

    @Override
    public void onControllerShown() {
        actionBar.show();
        mBottomBar.animate().translationY(0);
    }

    @Override
    public void onControllerHidden() {
        actionBar.hide();
        // Slides the bottom bar down by its own height so it moves fully off screen;
        // onControllerShown slides it back to 0.
        mBottomBar.animate().translationY(mBottomBar.getHeight());
        hideTooltip(false);
    }

    @Override
    public void onReplayClick() {

        TouchlabLog.ua(VideoClipperActivity.class, "onReplayClick");

        // Replays from the very start of the video, not from the scrubber time.
        mVideoView.seekTo(0);
        playVideo();
    }

    @Override
    public void onReady() {

        // The setup below runs once per prepare cycle; later ready events are ignored until
        // onPause resets the flag.
        if (mIsFirstPlayerReady) {
            mIsFirstPlayerReady = false;

            mVideoDuration = mVideoView.getDuration();

            // Videos shorter than 1600 ms get the super second button disabled and grayed.
            if (mVideoDuration < 1600) {
                mSuperSecondTV.setEnabled(false);
                mSuperSecondTV.setBackgroundColor(getResources().getColor(R.color.gray));
            }

            Debug.i("onPrepared - Video duration = " + mVideoDuration);

            // Only a fresh launch is checked for length: a video under one second cannot give a
            // clip, so the activity shows an error and finishes.
            if (!mWasRestored) {
                if (mVideoDuration < DateUtils.SECOND_IN_MILLIS) {
                    Toast.makeText(mContext, R.string.clipper_short_video_error, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                mWasRestored = false;
                mVideoPosition = restoredVideoPosition;
            }

            // Rotation is re-applied because the player was recreated or resumed and does not keep
            // the earlier rotation.
            mVideoView.setRotation(mVideoRotation);
            mVideoView.seekTo(mVideoPosition);
            setTimeBarProgress(mVideoPosition);

            // Resumes playback that was running before onPause or the restart; clearing mHasPaused
            // keeps the paused branch below from stopping it again.
            if (mVideoWasPlaying) {
                mVideoView.start();
                playClip();
                mVideoWasPlaying = false;
                mHasPaused = false;
            }

            // A restored or resumed session that had reached the end goes straight back to the
            // ended state.
            if (mIsPlaybackCompleted) {
                mIsPlaybackCompleted = false;
                onComplete();
            } else if (mHasPaused) {
                mHasPaused = false;
                // Play then pause makes the player seek to the scrubber time and show the paused
                // state without keeping playback running.
                playClip();
                pauseVideo();
            }

            // Thumbnails are requested once per activity instance, after the duration is known.
            if (!mIsThumbsGenerated) {
                generateThumbs();
            }

        }

    }

    @Override
    public void onComplete() {
        // Set so a pause and resume or a restore re-enters the ended state via onReady; playVideo
        // clears it.
        mIsPlaybackCompleted = true;
        Debug.i("onCompletion");

        monitorProgress(false);
        // After the video ends, the player and time bar return to the chosen clip start instead of
        // staying at the end.
        mVideoView.seekTo(mTimeBar.getScrubberTime());
        setTimeBarProgress(mTimeBar.getScrubberTime());
        toggleChronometerTick(false);
        mController.showEnded();

    }

    @Override
    public void onError(ExoPlaybackException e) {

        // The error may be null; the activity finishes in either case.
        if (e != null) {
            Debug.e("onError code " + e.getMessage());
        }

        finish();
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        if (visible) {
            mController.show();
        }
    }

    @Override
    public void onScrubberClick(int time, boolean dragActive) {
        TouchlabLog.ua(VideoClipperActivity.class, "onScrubberClick time = " + time);

        // When playback has ended, a tap on the scrubber is passed to the controller's own click
        // handling with a null view instead of moving the position.
        if (mController.isEnded()) {
            mController.onClick(null);
        } else {
            // A drag starts a muted preroll from one second before the touched time, clamped at 0;
            // e.g. touching 5000 starts at 4000, touching 400 starts at 0.
            if (dragActive) {
                mPlayingPreview = true;
                inPreroll = true;
                mPreviewStartTime = time;
                int preStartPosition = time - 1000;
                if (preStartPosition < 0) {
                    preStartPosition = 0;
                }
                mVideoView.seekTo(preStartPosition);
                // The cover view hides the preroll frames until checkActualStart sees playback
                // reach the preview start.
                findViewById(R.id.clip_video_cover).setVisibility(View.VISIBLE);
                mVideoView.cutVolume();
                mVideoView.start();
                mController.showPlaying();
                mController.hidePlayPause();

                checkActualStart();
            }

            // Runs for taps and drags, keeping the start inside the video so a whole clip fits.
            updateVideoPosition(time);
        }
    }

    /**
     * Polls until playback reaches mPreviewStartTime, then shows the video, restores volume and
     * starts the tick that ends the preview after one clip length.
     */
    private void checkActualStart() {
        int currentPosition = mVideoView.getCurrentPosition();
        if (currentPosition >= mPreviewStartTime) {
            mVideoView.setVisibility(View.VISIBLE);
            inPreroll = false;
            mVideoView.resetVolume();
            findViewById(R.id.clip_video_cover).setVisibility(View.GONE);
            toggleChronometerTick(true);
        } else {
            // check again once the remaining preroll time has passed
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkActualStart();
                }
            }, mPreviewStartTime - currentPosition + 10);
        }
    }

    @Override
    public void onScrubbingStart() {
        // The controller stays visible while dragging, and playback is paused so the drag sets the
        // position.
        mController.cancelHiding();
        hideTooltip(false);
        pauseVideo();
    }

    @Override
    public void onScrubbingEnd(int time) {
        TouchlabLog.ua(VideoClipperActivity.class, "onScrubbingEnd time = " + time);
        updateVideoPosition(time);
    }

    @Override
    public void onScrubbingUpdate(int val) {
        // While a preview clip plays, drag updates do not move the time bar progress.
        if (!mPlayingPreview) {
            setTimeBarProgress(val);
        }
    }

    /**
     * Clamps the start to duration minus clip length; e.g. with 5000 ms duration and a 1000 ms
     * clip length, 4500 becomes 4000.
     */
    private void updateVideoPosition(int val) {
        int maxTimePosition = mVideoDuration - calcClipLength();
        if (val >= maxTimePosition) {
            Debug.d("onScrubbingEnd seeking back to 1 second from end");
            mVideoView.seekTo(maxTimePosition);
            setTimeBarProgress(maxTimePosition);
        } else {
            mVideoView.seekTo(val);
            setTimeBarProgress(val);
        }
    }

    private void playVideo() {

        // Starting playback leaves the ended state, so a later onReady does not jump back to it.
        mIsPlaybackCompleted = false;

        TouchlabLog.ua(VideoClipperActivity.class, "playVideo at = " + mVideoView.getCurrentPosition());
        monitorProgress(true);
        mVideoView.start();
        mController.showPlaying();
    }

    private void pauseVideo() {
        TouchlabLog.ua(VideoClipperActivity.class, "pauseVideo at = " + mVideoView.getCurrentPosition());
        mVideoView.pause();
        mController.showPaused();
        monitorProgress(false);
    }

    private void trimVideo() {

        // The scrubber time is the start of the clip that gets cut.
        final int position = mTimeBar.getScrubberTime();

        if (getIntent().getBooleanExtra("from_app", false)) {
            FlurryHelper.logSnippetFromAppRecord();
        }

        // With a day, clipping runs as a background task and the activity finishes at once.
        if (mDay != null) {
            AbstractClipMakerTask.runVideoClippingTask(mContext,
                    mSrcVideoPath,
                    position,
                    calcClipLength(),
                    mTimeline,
                    mDay,
                    mVideoRotation);

            finish();
        } else if (mTimeline != null) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("extra_source_video_path", mSrcVideoPath)
                    .putExtra("extra_clip_length", calcClipLength())
                    .putExtra("extra_source_video_position", position)
                    .putExtra("extra_rotation", mVideoRotation));
            finish();
        } else {
            // With neither, an email is collected first; clipping for the challenge and the
            // broadcast happen only when the dialog completes.
            final EnterEmailDialog dialog = EnterEmailDialog.newInstance(challengeId);
            dialog.setDialogCompletedListener(new EnterEmailDialog.DialogCompletedListener() {
                @Override
                public void commenceClipping(String email) {
                    AbstractClipMakerTask.runCrowdsVideoClippingTask(getApplicationContext(),
                            mSrcVideoPath,
                            position,
                            calcClipLength(),
                            challengeId,
                            email,
                            mVideoRotation);
                    BroadcastSender.makeChallengeTableBroadcast(VideoClipperActivity.this);
                    finish();
                }
            });
            dialog.show(getSupportFragmentManager(), EnterEmailDialog.TAG);
        }
    }

    /**
     * Actual clip length. If super second is on - increase length by half a second.
     */
    private int calcClipLength() {
        // The same value sets the trimmed length, the scrub limit, the seek limits and the preview
        // length, so toggling super second changes all of them.
        return superSecond ? Constants.SUPER_SECOND : Constants.ONE_SECOND;
    }

    private void seekForwardOrBack(boolean forward) {
        TouchlabLog.ua(VideoClipperActivity.class, "seekFrowardOrBack - forward? " + forward);

        hideTooltip(false);

        // Stepping only makes sense while paused, so any playback is stopped first.
        if (mVideoView.isPlaying()) {
            pauseVideo();
        }

        int newPos;
        int time = mTimeBar.getScrubberTime();

        if (forward) {
            newPos = time + SEEK_SKIP_DURATION;
        } else {
            newPos = time - SEEK_SKIP_DURATION;
        }

        // A forward step may not leave less than one clip length before the end; e.g. with 5000 ms
        // duration and a 1000 ms clip, 3980 + 33 = 4013 is clamped to 4000.
        if (forward && mVideoDuration - newPos < calcClipLength()) {
            newPos = mVideoDuration - calcClipLength();
        }

        // A back step near the start is clamped at 0, e.g. 20 - 33 gives 0.
        if (newPos < 0) {
            newPos = 0;
        }


        mVideoView.seekTo(newPos);
        setTimeBarProgress(newPos);

    }

    /**
     * Besides moving the time bar, updates both seek buttons: back is enabled above 0, forward
     * only if one more 33 ms step still leaves a full clip before the end.
     */
    private void setTimeBarProgress(int value) {

        if (value > 0) {
            mSeekBackBtn.setEnabled(true);
            mSeekBackBtn.setColorFilter(getResources().getColor(R.color.material_green));
        } else {
            mSeekBackBtn.setEnabled(false);
            mSeekBackBtn.setColorFilter(getResources().getColor(R.color.gray));
        }

        if (value + SEEK_SKIP_DURATION + calcClipLength() <= mVideoDuration) {
            mSeekForwardBtn.setEnabled(true);
            mSeekForwardBtn.setColorFilter(getResources().getColor(R.color.material_green));
        } else {
            mSeekForwardBtn.setEnabled(false);
            mSeekForwardBtn.setColorFilter(getResources().getColor(R.color.gray));
        }
        // The time bar never gets a time past the duration; the label shows the clamped value as
        // seconds, e.g. 1234 shows as 1.23.
        if (value > mVideoDuration) {
            value = mVideoDuration;
        }
        mTimeBar.setTime(value, mVideoDuration, calcClipLength());

        mScrubberTimeText.setText(scrubberTimeFormat.format(value / 1000d));
    }

    /**
     * Formats the scrubber label with at least one integer digit and two decimals.
     */
    DecimalFormat scrubberTimeFormat = new DecimalFormat("#0.00");

    /**
     * Ends a preview once playback has run one clip length past the preview start, then pauses and
     * returns to that start.
     */
    private void handlePreview() {

        int pos = mVideoView.getCurrentPosition();
        TouchlabLog.i(getClass(), "handlePreview at " + pos + ". Preview started at " + mPreviewStartTime);

        int previewTime = pos - mPreviewStartTime;
        long previewLen = calcClipLength();
        if (previewTime >= previewLen) {
            TouchlabLog.d(getClass(), "Preview length " + previewTime);
            pauseVideo();
            mController.showPlayPause();
            mVideoView.seekTo(mPreviewStartTime);
            setTimeBarProgress(mPreviewStartTime);
            mPlayingPreview = false;
        }
    }


    /**
     * Ticks every 100 ms while the player is playing and stops by itself when it is not; only
     * preview clips act on each tick.
     */
    private Handler mChronoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mVideoView.isPlaying()) {
                if (mPlayingPreview) {
                    handlePreview();
                }
                sendMessageDelayed(Message.obtain(this, TICK_WHAT), 100);
            }
        }
    };

    /**
     * Starting sends one immediate tick that reposts itself; stopping removes queued ticks.
     */
    private void toggleChronometerTick(boolean run) {
        Debug.i("toggleChronometerTick " + run);
        if (run) {
            mChronoHandler.sendMessage(Message.obtain(mHandler, TICK_WHAT));
        } else {
            mChronoHandler.removeMessages(TICK_WHAT);
        }
    }

    /**
     * Thumbnails are matched on source path so ones made for another video are ignored.
     */
    public void onEventMainThread(TimelineThumbsTask.Thumb thumb) {
        if (thumb.source.getPath().equals(mSrcVideoPath)) {
            addThumb(thumb.thumb);
        }
    }

    /**
     * Receives the resolved path; a null path means the URI could not be read, so the activity
     * shows a message and finishes.
     */
    public void onEventMainThread(ProcessUriTask processUriTask) {
        this.mSrcVideoPath = processUriTask.path;
        TouchlabLog.d(getClass(), "Processed uri, path: " + this.mSrcVideoPath);
        if (this.mSrcVideoPath == null) {
            Toast.makeText(this, R.string.could_not_load, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The player is given a file URI for the resolved path instead of the original content
            // URI.
            contentUri = Uri.fromFile(new File(mSrcVideoPath));
            fileReady = true;
            preparePlayer();
        }
    }

    /**
     * Each thumbnail gets width 0 and weight 1 so all added thumbnails share the container width
     * equally.
     */
    private void addThumb(final Bitmap bitmap) {

        final ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Debug.d("Bitmap was created.");
        image.setImageBitmap(bitmap);

        mThumbnailContainer.post(new Runnable() {
            @Override
            public void run() {
                mThumbnailContainer.addView(image, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                mThumbnailContainer.requestLayout();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Places NUM_OF_THUMBS times at the centers of equal slices; e.g. 8000 ms gives 1000 ms slices
     * and times 500, 1500, ... 7500.
     */
    private void generateThumbs() {
        mIsThumbsGenerated = true;
        final float thumbOffset = ((float) mVideoDuration) / ((float) NUM_OF_THUMBS);
        final float timeOffsetBase = thumbOffset / 2f;
        final List<Long> times = new ArrayList<Long>(NUM_OF_THUMBS + 1);

        for (float i = 0; i < NUM_OF_THUMBS; i += 1f) {
            final float v = timeOffsetBase + (i * thumbOffset);
            times.add((long) v);
        }

        TimelineThumbsTask.startTask(mContext, new TimelineThumbsTask(new File(mSrcVideoPath), times));
    }

    /**
     * The animation runs inside post so the tooltip height is known after layout; finishing it
     * records the preference that hides the tooltip next time.
     */
    private void showTooltip() {
        if (mToolTip.getVisibility() == View.GONE) {
            return;
        }
        mToolTip.setScaleX(0.5f);
        mToolTip.setScaleY(0.5f);
        mToolTip.setAlpha(0f);
        mToolTip.post(new Runnable() {
            @Override
            public void run() {
                mToolTip.setTranslationY(mToolTip.getHeight());

                mToolTip.animate().scaleX(1f)
                        .scaleY(1f)
                        .setStartDelay(800)
                        .translationY(0)
                        .alpha(1f)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                AppPreferences.getInstance(VideoClipperActivity.this).setHasScrubbed();
                            }
                        });
            }
        });
    }

    /**
     * Skipped when the tooltip is gone or already faded out; the optional delay is 2000 ms.
     */
    private void hideTooltip(boolean delayed) {
        if (mToolTip.getVisibility() == View.GONE || mToolTip.getAlpha() == 0f) {
            return;
        }
        mToolTip.animate().alpha(0f)
                .setStartDelay(delayed ? 2000 : 0);
    }

    /**
     * The super second toggle is shown only when a timeline was passed in.
     */
    private void setUpSuperSeconds() {
        if (mTimeline != null) {
            mSuperSecondTV.setVisibility(View.VISIBLE);

            adjustSuperSecondsView(mSuperSecondTV);

            mSuperSecondTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    superSecond = !superSecond;

                    if (superSecond) {
                        FlurryHelper.logSuperSecondSelected();
                    }
                    adjustSuperSecondsView(mSuperSecondTV);
                }
            });
        }
    }

    /**
     * Refreshes the time bar because the clip length changed, which moves the clip span and may
     * enable or disable the forward button.
     */
    private void adjustSuperSecondsView(final TextView superSecondButton) {
        superSecondButton.setTextColor(superSecond ? getResources().getColor(R.color.material_green) : Color.BLACK);
        superSecondButton.setText(superSecond ? R.string.super_seconds_1_5 : R.string.super_seconds_1);
        setTimeBarProgress(mTimeBar.getScrubberTime());
    }

    @Override
    public void onBackPressed() {
        // With both a day and a timeline, the day screen is opened before this activity closes.
        if (mDay != null && mTimeline != null) {
            Intent intent = new Intent(this, DayActivity.class).putExtra("day", mDay).putExtra("timeline", mTimeline);
            startActivity(intent);
        }
        super.onBackPressed();
    }
}
