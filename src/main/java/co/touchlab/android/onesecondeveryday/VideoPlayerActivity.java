/*
 * Plays one local video in a VideoView with a custom controller overlay, and offers share, delete
 * or change-clip actions depending on how it was opened. The URI comes from the intent data, from
 * an EXTRA_PATH string, or, when neither is given, from a LoadClipForViewingTask built from a Day
 * or a FreestyleClip; that task's result arrives in onEventMainThread, which then builds the
 * views. mFromDay and fromFreestyle pick one of three modes; when both are false the video is a
 * compilation, which shows the share item and lets taps and playback hide or show the system UI.
 * onPause records position and play state and suspends the view; onResume, and the first
 * onPrepared after it, seek back and restore the controller. On every resume, intent flags can
 * also trigger the ratings prompt and a one-time share chooser.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.tasks.compile.AbstractCompilationTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.thumbs.LoadClipForViewingTask;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;
import co.touchlab.android.onesecondeveryday.util.MarketUtils;
import co.touchlab.android.onesecondeveryday.util.SharingHelper;
import co.touchlab.android.onesecondeveryday.util.SystemUiHider;
import co.touchlab.android.onesecondeveryday.util.UIUtils;
import co.touchlab.android.onesecondeveryday.widget.ControllerOverlay;
import co.touchlab.android.threading.tasks.TaskQueue;

import java.io.File;

import junit.framework.Assert;

/**
 * Use default Android player to play video.
 * Share video
 */
public class VideoPlayerActivity extends BaseVideoActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, ControllerOverlay.ControllerListener {

    public static final String EXTRA_PATH = "EXTRA_PATH";
    public static final String EXTRA_FROM_DAY = "extra_from_day";
    public static final String EXTRA_FROM_FREESTYLE = "extra_from_freestyle";
    public static final int REQUEST_SHARE = 0;
    public static final String STATE_LOGGED_PLAY = "extra_logged_play";
    public static final String EXTRA_DELETE_CLIP = "extra_delete_clip";
    public static final String SHOW_RATINGS_SCREEN = "SHOW_RATINGS_SCREEN";
    public static final String CLEAR_RATINGS_REMINDER = "CLEAR_RATINGS_REMINDER";
    public static final String SHOW_SHARE = "SHOW_SHARE";
    private static final String STATE_CLIP = "clip";
    private static final String STATE_DAY = "day";
    private static final String STATE_TIMELINE = "timeline";
    private static final String STATE_URI = "uri";
    private static final String STATE_CURRENT_POSITION = "current";
    private static final String STATE_IS_PLAYING = "is_playing";
    private static final String STATE_IS_ENDED = "is_ended";
    /**
     * Playback position in milliseconds, recorded by suspendVideo and used by restoreVideo as the
     * seek target.
     */
    private int mCurrentPosition;
    private Uri mUri;
    private VideoView mVideoView;

    private boolean mFromDay;
    private boolean fromFreestyle;
    private boolean loggedPlay;

    private boolean mWasPaused;
    private boolean mWasPlaying;
    /**
     * Set when playback completes and cleared on replay; saved with the instance state so the
     * ended overlay comes back after recreation.
     */
    private boolean mIsEnded = false;
    /**
     * Reset on each resume so that the next onPrepared runs restoreVideo exactly once more, after
     * the view is ready to seek.
     */
    private boolean mIsVideoInitComplete = false;

    private ControllerOverlay mController;
    private Timeline timeline;
    private Day day;
    private FreestyleClip clip;

    private SystemUiHider mSystemUiHider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            processIntent();
        }

        // When the URI is still unknown, views are built later in onEventMainThread, once the clip
        // has loaded.
        if (mUri != null) {
            initViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The from-day and from-freestyle flags are not saved here. restoreState
        // reads the flags from the intent again.
        outState.putInt(STATE_CURRENT_POSITION, mCurrentPosition);
        outState.putSerializable(STATE_CLIP, clip);
        outState.putBoolean(STATE_IS_PLAYING, mWasPlaying);
        outState.putBoolean(STATE_LOGGED_PLAY, loggedPlay);
        outState.putParcelable(STATE_URI, mUri);
        outState.putSerializable(STATE_DAY, day);
        outState.putSerializable(STATE_TIMELINE, timeline);
        outState.putSerializable(STATE_IS_ENDED, mIsEnded);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before preparation finishes the seek may not take effect, which is why onPrepared calls
        // restoreVideo again.
        mIsVideoInitComplete = false;
        restoreVideo();
        handleRatingsReminderInput();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records position and play state before the surface goes away, so onResume can continue
        // from the same point.
        suspendVideo();
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_video, menu);
        // Opened from a day: only change-clip. From freestyle: only delete. Otherwise, a
        // compilation: only share.
        if (mFromDay) {
            menu.findItem(R.id.menu_delete).setVisible(false);
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_change_clip).setVisible(true);

        } else if (fromFreestyle) {
            menu.findItem(R.id.menu_delete).setVisible(true);
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_change_clip).setVisible(false);

        } else {
            menu.findItem(R.id.menu_delete).setVisible(false);
            menu.findItem(R.id.menu_share).setVisible(true);
            menu.findItem(R.id.menu_change_clip).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_change_clip:
            	// Returns RESULT_OK with no data, while a confirmed delete returns RESULT_OK with
            	// the EXTRA_DELETE_CLIP extra.
            	setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.menu_delete:
                // There is no break here, so after the confirm dialog is shown, control falls into
                // default and the superclass decides the result.
                deleteClip();
            default:
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.menu_share:
            	showShareChooser();
            	break;
        }
        return result;
    }

    private void deleteClip() {
        // Deleting is refused while sync runs; the user only gets a notice.
        if (SyncService.isSyncRunning()) {
            UIUtils.showImpossibleDueSync(VideoPlayerActivity.this);
        } else {
            UIUtils.showQuestion(VideoPlayerActivity.this, getString(R.string.dialog_delete_video_title), getString(R.string.dialog_delete_video_text), new UIUtils.OnQuestionResult() {
                @Override
                public void yesClicked() {
                    Intent resultIntent = new Intent();
                    // Hands the clip back to the caller instead of deleting it here; the activity
                    // then closes.
                    resultIntent.putExtra(EXTRA_DELETE_CLIP, clip);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }

                @Override
                public void noClicked() {
                    // do nothing
                }
            });
        }
    }

    public void showShareChooser() {
        FlurryHelper.logShare();
        // Shares whatever mUri currently points to.
        Intent chooser = SharingHelper.createShareVideoChooser(this, mUri, true);
        startActivityForResult(chooser, REQUEST_SHARE);
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        if (visible) {
            mController.show();
        } else {
            mController.startHiding();
        }
        super.onVisibilityChange(visible);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The guard keeps repeated prepare callbacks within one resume from seeking and restarting
        // again.
        if (!mIsVideoInitComplete) {
            mIsVideoInitComplete = true;
            restoreVideo();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mIsEnded = true;
        mController.showEnded();

        // Only compilations bring the system UI back when playback ends.
        if (isCompilation()) {
            mSystemUiHider.show();
        }
    }

    @Override
    public void onPlayPauseClick() {
        TouchlabLog.ua(VideoPlayerActivity.class, "onPlayPauseClick");
        // The watched event is logged at most once per activity instance; the flag is saved with
        // the instance state so rotation does not log it again.
        if (!loggedPlay) {
            loggedPlay = true;
            FlurryHelper.logWatchedMashedVideo();
        }
        if (mVideoView.isPlaying()) {
            pauseVideo();

        } else {
            playVideo();
        }
    }

    @Override
    public void onReplayClick() {
        mIsEnded = false;
        TouchlabLog.ua(VideoPlayerActivity.class, "onReplayClick");
        // Rewinds to the start before playing again, so a finished video restarts from the
        // beginning.
        mVideoView.seekTo(0);
        playVideo();
    }


    // Video controller

    @Override
    public void onControllerShown() {
        // do nothing
    }

    @Override
    public void onControllerHidden() {
        // do nothing
    }

    private void initViews() {
        setContentView(R.layout.activity_video_player);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        // Preparation runs in the background; onPrepared is called when it completes.
        mVideoView.setVideoURI(mUri);
        initController();
        // Must run after initController, because the hider is built around the controller.
        mSystemUiHider = initSystemUiHider(mController);
    }

    private void initController() {
        mController = (ControllerOverlay) findViewById(R.id.video_controller);
        mController.setControllerListener(this);
        mController.setCanReplay(true);
        mController.showPaused();

        mController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the overlay toggles system UI only for compilations; in the other modes
                // a tap does nothing here.
                if (isCompilation()) {
                    mSystemUiHider.toggle();
                }
            }
        });
    }

    private void processIntent() {
        // The intent data URI comes first; EXTRA_PATH is read only when it is null.
        mUri = getIntent().getData();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            initActionBar(extras);
            getUriFromExtras(extras);

            // Keys match those written by getStartIntent: "timeline", "day", and "clipId" for a
            // freestyle clip.
            timeline = (Timeline) extras.getSerializable(STATE_TIMELINE);
            day = (Day) extras.getSerializable(STATE_DAY);
            clip = (FreestyleClip) extras.getSerializable("clipId");

            if (mUri == null) {
                // With no URI, a day takes priority over a freestyle clip; if neither is present,
                // nothing loads and no views are built.
                if (day != null) {
                    TaskQueue.loadQueueDefault(this).execute(new LoadClipForViewingTask(timeline, day));

                } else if (clip != null) {
                    TaskQueue.loadQueueDefault(this).execute(new LoadClipForViewingTask(timeline, clip));
                }

            } else if (!isContentExists(mUri)) {
                Toast.makeText(this, R.string.settings_player_not_found, Toast.LENGTH_SHORT).show();
                finish();
            }

            // These flags are not set by getStartIntent, so callers add them to the intent
            // themselves.
            mFromDay = extras.getBoolean(EXTRA_FROM_DAY, false);
            fromFreestyle = extras.getBoolean(EXTRA_FROM_FREESTYLE, false);
        }
    }

    /**
     * Queries the DATA column for the URI and checks whether that path exists on disk. It returns
     * false when the cursor is null, has no rows, or the file is missing.
     */
    private boolean isContentExists(Uri uri) {
        boolean result = false;
        ContentResolver resolver = getContentResolver();
        String[] dataColumn = new String[]{MediaStore.Video.VideoColumns.DATA};
        Cursor videoFile = resolver.query(uri, dataColumn, null, null, null);
        if (videoFile != null) {
            if (videoFile.moveToFirst()) {
                String path = videoFile.getString(0);
                File file = new File(path);
                result = file.exists();
            }
            videoFile.close();
        }
        return result;
    }

    public void onEventMainThread(LoadClipForViewingTask task) {
        // A null clip file means loading failed; the activity closes instead of showing an empty
        // player.
        if (task.clipFile == null) {
            Toast.makeText(this, "Couldn't load video. Try again.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            mUri = Uri.fromFile(task.clipFile);
            // onResume has usually run already without a view, so the later onPrepared (with the
            // init flag still false) restores position and controller state.
            initViews();
        }
    }


    // Utils

    private void initActionBar(Bundle extras) {
        String title = extras.getString("title");
        // Up goes to CompilationsActivity and carries over the intent's ARG_TIMELINE so that
        // screen can reopen the same timeline.
        Intent upIntent = new Intent(this, CompilationsActivity.class)
                .putExtra("ARG_TIMELINE", getIntent().getSerializableExtra("ARG_TIMELINE"));
        initActionBar(title, -1, upIntent);
    }

    private void getUriFromExtras(Bundle extras) {
        if (mUri == null) {
            String path = extras.getString(EXTRA_PATH);
            if (path != null) {
                mUri = Uri.parse(path);
            }
        }
    }

    private void restoreState(Bundle inState) {
        mWasPaused = true;
        Bundle extras = getIntent().getExtras();

        // Defaults to position 1 ms when no saved value exists.
        mCurrentPosition = inState.getInt(STATE_CURRENT_POSITION, 1);
        mWasPlaying = inState.getBoolean(STATE_IS_PLAYING, false);
        mUri = inState.getParcelable(STATE_URI);

        day = (Day) inState.getSerializable(STATE_DAY);
        clip = (FreestyleClip) inState.getSerializable(STATE_CLIP);
        timeline = (Timeline) inState.getSerializable(STATE_TIMELINE);
        mIsEnded = inState.getBoolean(STATE_IS_ENDED, false);

        loggedPlay = inState.getBoolean(STATE_LOGGED_PLAY, false);
        // The mode flags come from the original intent rather than the saved state, so they stay
        // the same across recreation.
        mFromDay = extras.getBoolean(EXTRA_FROM_DAY, false);
        fromFreestyle = extras.getBoolean(EXTRA_FROM_FREESTYLE, false);
        
        initActionBar(extras);

    }

    private void playVideo() {
        mVideoView.start();
        mController.showPlaying();
        if (isCompilation()) {
            mSystemUiHider.hide();
        }
    }

    /**
     * A compilation is any video opened neither from a day nor from freestyle.
     */
    private boolean isCompilation() {
        return !mFromDay && !fromFreestyle;
    }

    private void pauseVideo() {
        mVideoView.pause();
        mController.showPaused();
    }

    private void suspendVideo() {
        if (mVideoView != null) {
            mWasPaused = true;
            // Position and play state are read before suspend() releases the player.
            mWasPlaying = mVideoView.isPlaying();
            mCurrentPosition = mVideoView.getCurrentPosition();
            mVideoView.suspend();
        }
    }

    private void restoreVideo() {
        // Either view may still be null while the clip loads asynchronously, so each is checked
        // separately.
        if (mVideoView != null) {
            mVideoView.seekTo(mCurrentPosition);
        }
        if (mController != null) {
            if (mWasPlaying) {
                playVideo();

            } else {
                mController.showPaused();
            }

            // Checked after the playing/paused state is set, so a finished video still shows the
            // ended state.
            if (mIsEnded) {
                mController.showEnded();
            }
            mController.show();
        }
    }

    /**
     * The title is asserted non-null because the action bar title comes from it. The path is
     * optional; without it, processIntent loads the clip from the day.
     */
    public static Intent getStartIntent(Context context, Day day, Timeline timeline, String title, int icon, String path) {
        Assert.assertNotNull(title);
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("icon", icon);
        intent.putExtra(STATE_TIMELINE, timeline);
        intent.putExtra(STATE_DAY, day);
        if (path != null) {
            intent.putExtra(EXTRA_PATH, path);
        }
        return intent;
    }

    /**
     * Same as the Day version, but stores the clip under "clipId" so that processIntent loads a
     * freestyle clip.
     */
    public static Intent getStartIntent(Context context, FreestyleClip clip, Timeline timeline, String title, int icon, String path) {
        Assert.assertNotNull(title);
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("icon", icon);
        intent.putExtra(STATE_TIMELINE, timeline);
        intent.putExtra("clipId", clip);
        if (path != null) {
            intent.putExtra(EXTRA_PATH, path);
        }
        return intent;
    }
    
    private void handleRatingsReminderInput() {
    	AppPreferences appPreferences = AppPreferences.getInstance(this);
    	boolean showRatingsReminder = getIntent().getBooleanExtra(SHOW_RATINGS_SCREEN, false);
    	boolean clearRatingsReminder = getIntent().getBooleanExtra(CLEAR_RATINGS_REMINDER, false);
    	boolean showShare = getIntent().getBooleanExtra(SHOW_SHARE, false);

		// Read before stopReminder runs below, so the check further down sees whether the reminder
		// was active at launch.
		boolean showingReminder = appPreferences.isShowingReminder();

		// Either flag stops the reminder and clears the compilation notification, even when no
		// prompt will be shown.
		if (showRatingsReminder || clearRatingsReminder) {
    		// Stop reminder regardless of whether they are going to see it
			appPreferences.stopReminder();
    		// Clear notification
			AbstractCompilationTask.clearCompilationNotification(this);
    	}
		
    	// The review prompt appears only if the reminder was still active, posted 500 ms after
    	// resume.
    	if (showRatingsReminder && showingReminder) {
			new Handler().postDelayed(new Runnable() {
    			public void run() {
		    			MarketUtils.askForReview(VideoPlayerActivity.this);
		    		}
	    		}, 500);
    	}
    	
    	if (showShare) {
    		// Clears the flag on the activity's own intent so the chooser is not opened again on
    		// later resumes, such as returning from sharing.
    		getIntent().putExtra(SHOW_SHARE, false);
    		showShareChooser();
    	}
    }
}
