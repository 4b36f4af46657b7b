/*
 * Plays one video so the user can pick a clip from it. The clip is then made for a day, returned
 * to the caller, or made as a challenge entry after the user gives an email. A ProcessUriTask
 * first turns the source URI into a local path; its result arrives as an event, marks the file
 * ready and, if the activity is resumed, builds the player. The player lives only between onResume
 * and onPause and keeps its position across rebuilds. Each player state change asks
 * TimelineThumbsTask for scrubber thumbnails, which come back as events filtered by source path.
 */
package co.touchlab.android.onesecondeveryday.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.EnterEmailDialog;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.VideoClipperActivity;
import co.touchlab.android.onesecondeveryday.events.CloseDayActivityEvent;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.ProcessUriTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.ui.BroadcastSender;
import co.touchlab.android.onesecondeveryday.ui.ExoPlayerController;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;
import co.touchlab.android.onesecondeveryday.video.player.DemoPlayer;
import co.touchlab.android.onesecondeveryday.video.player.ExtractorRendererBuilder;
import co.touchlab.android.onesecondeveryday.video.player.SimpleDemoPlayer;
import co.touchlab.android.onesecondeveryday.video.player.UnsupportedDrmException;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer.extractor.webm.WebmExtractor;
import com.google.android.exoplayer.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends AppCompatActivity
        implements VideoSurfaceTextureView.Callback, SimpleDemoPlayer.Listener {

    /**
     * Intent key whose value becomes contentType, which getRendererBuilder maps to an extractor.
     */
    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String CONTENT_TYPE_EXTRA = "content_type";
    private static final float CAPTION_LINE_HEIGHT_RATIO = 0.0533f;
    private static final String TAG = "PlayerActivity";
    /**
     * Number of scrubber thumbnails; generateThumbs splits the duration into this many equal
     * segments.
     */
    private static final int TIMEBAR_THUMBNAIL_COUNT = 8;
    private int contentType;
    private String contentId;
    private Uri contentUri;
    private View progressBar;
    private View shutterView;
    private SimpleDemoPlayer player;
    /**
     * True while the current player has not been prepared with contentUri, or must be prepared
     * again after an error.
     */
    private boolean playerNeedsPrepare;
    /**
     * Position saved by releasePlayer and applied to the next player, so a pause and resume keeps
     * the spot.
     */
    private long playerPosition;
    private Timeline mTimeline;
    private Day mDay;
    private int mChallengeId;
    private VideoSurfaceTextureView surfaceView;

    private EventLogger eventLogger;

    private static final String STATE_VIDEO_PATH = "video_path";
    private static final String STATE_VIDEO_URI = "video_uri";
    private static final String STATE_FILE_READY = "file_ready";
    /**
     * Becomes true once ProcessUriTask has produced a local path. It is kept in the instance state
     * so a recreated activity skips processing.
     */
    private boolean fileReady = false;

    /**
     * Local file path from ProcessUriTask, null until that task reports. It is used for clipping
     * and for thumbnails.
     */
    private String mSrcVideoPath;
    private ActionBar actionBar;
    /**
     * Last playback state seen by onStateChanged, starting at 0; it is used to detect state
     * transitions.
     */
    private int mPrevPlaybackState;

    private ExoPlayerController mExoController;
    /**
     * True between onResume and onPause, so a late ProcessUriTask result builds the player only
     * while the screen is active.
     */
    private boolean mResumed;

    /**
     * Takes the same arguments as getIntent but opens VideoClipperActivity instead of this screen.
     */
    public static Intent makeClipperActivityIntent(Activity ctx, Uri videoUri, Timeline timeline, Day day, boolean fromApp)
    {
        return VideoClipperActivity.getIntent(ctx, videoUri, timeline, day, fromApp);
    }

    /**
     * The content type is always 3, which getRendererBuilder maps to the MP4 extractor. The
     * content id is the day's string form, or null without a day.
     */
    public static Intent getIntent(Activity ctx, Uri videoUri, Timeline timeline, Day day, boolean fromApp)
    {
        return new Intent(ctx, PlayerActivity.class).setData(videoUri)
                .putExtra(PlayerActivity.CONTENT_ID_EXTRA, day == null? null : day.toString())
                .putExtra(PlayerActivity.CONTENT_TYPE_EXTRA, 3)
                .putExtra("timeline", timeline)
                .putExtra("day", day)
                .putExtra("from_app", fromApp);
    }


    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.player_activity);
        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent, a value with no case in getRendererBuilder.
        contentType = intent.getIntExtra(CONTENT_TYPE_EXTRA, -1);
        contentId = intent.getStringExtra(CONTENT_ID_EXTRA);
        mTimeline = (Timeline) intent.getSerializableExtra("timeline");
        mDay = (Day) intent.getSerializableExtra("day");
        // getIntent never sets challenge_id, so it is -1 unless the caller added it.
        mChallengeId = intent.getIntExtra("challenge_id", -1);

        // A restored state brings back the processed path and URI, so the intent's URI is only
        // read when no file is ready yet.
        if(savedInstanceState != null)
        {
            mSrcVideoPath = savedInstanceState.getString(STATE_VIDEO_PATH);
            contentUri = savedInstanceState.getParcelable(STATE_VIDEO_URI);
            fileReady = savedInstanceState.getBoolean(STATE_FILE_READY);
        }


        if(!fileReady)
        {
            contentUri = intent.getData();
            // The result comes back through onEventMainThread(ProcessUriTask).
            processUri();
        }


        actionBar = getSupportActionBar();
        // Only the up arrow is shown; setting this single option leaves the title hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);


        initViews();

        // Registration receives the ProcessUriTask and thumbnail events; onDestroy unregisters.
        EventBusExt.getDefault().register(this);

        DemoUtil.setDefaultCookieManager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int i = item.getItemId();
        // The up arrow behaves like the back key.
        if (i == android.R.id.home) {
            onBackPressed();
            handled = true;
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void processUri()
    {
        TaskQueue taskQueue = TaskQueue.loadQueueDefault(this);
        // Skips queuing when a ProcessUriTask is already in the default queue, for example one
        // started by an earlier instance of this screen.
        if (!TaskQueueHelper.hasTasksOfType(taskQueue, ProcessUriTask.class)) {
            TouchlabLog.d(getClass(), "Processing uri: " + contentUri.toString());

            taskQueue.execute(new ProcessUriTask(contentUri));

        }
    }

    // Internal methods

    public void initViews() {
        View root = findViewById(R.id.root);
        // Every touch is consumed: a press toggles the controller and a release is reported as a
        // click.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    PlayerActivity.this.toggleControlsVisibility();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    view.performClick();
                }

                return true;
            }

        });

        // Only the media play/pause key goes to the controller; all other keys are left unhandled.
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        ? mExoController.dispatchKeyEvent(event) : false;
            }
        });
        progressBar = findViewById(R.id.loader_progress);
        shutterView = findViewById(R.id.shutter);
        surfaceView = (VideoSurfaceTextureView) findViewById(R.id.surface_view);
        surfaceView.addCallback(this);

        mExoController = (ExoPlayerController) findViewById(R.id.exo_controller);
        // Super-seconds mode is shown only when a timeline was passed in.
        mExoController.showSuperSeconds(mTimeline!= null);

        mExoController.setExoControllerCallbacks(new ExoPlayerController.ExoPlayerControllerCallback() {
            @Override
            public void onBackClicked() {
                onBackPressed();
            }

            @Override
            public void onTrimClicked() {

                // The scrubber position, the clip length and the view's extra rotation are what
                // each branch below sends on.
                int scrubberTime = mExoController.getScrubberTime();
                int rotation = surfaceView.getExtraRotation();
                if (getIntent().getBooleanExtra("from_app", false)) {
                    FlurryHelper.logSnippetFromAppRecord();
                }

                // With a day, the clip is made in the background, the day screen is told to close,
                // and this screen finishes.
                if (mDay != null) {
                    //just clip
                    AbstractClipMakerTask.runVideoClippingTask(getApplicationContext(), mSrcVideoPath, scrubberTime, mExoController.getVideoClipLength(), mTimeline, mDay, rotation);

                    //dismiss daycreationactivity
                    EventBusExt.getDefault().post(new CloseDayActivityEvent());


                    finish();

                } else if (mTimeline != null) {
                    //return data to previous screen
                    setResult(Activity.RESULT_OK, new Intent()
                            .putExtra("extra_source_video_path", mSrcVideoPath)
                            .putExtra("extra_clip_length", mExoController.getVideoClipLength())
                            .putExtra("extra_source_video_position", scrubberTime)
                            .putExtra("extra_rotation", rotation));

                    // Reached with a timeline but no day: the caller gets the source path, clip
                    // length, start position and rotation as the result.
                    finish();
                } else {

                    // With neither day nor timeline the clip is a challenge entry, and clipping
                    // waits until the dialog returns an email.
                    EnterEmailDialog dialog = EnterEmailDialog.newInstance(mChallengeId);
                        dialog.setDialogCompletedListener(new EnterEmailDialog.DialogCompletedListener() {
                            @Override
                            public void commenceClipping(String email) {
                                //dispatch challenge clipping
                                AbstractClipMakerTask.runCrowdsVideoClippingTask(
                                        getApplicationContext(), mSrcVideoPath,
                                        scrubberTime,
                                        mExoController.getVideoClipLength(),
                                        mChallengeId,
                                        email,
                                        rotation
                                );

                                BroadcastSender.makeChallengeTableBroadcast(PlayerActivity.this);
                                finish();
                            }
                        });

                        dialog.show(getSupportFragmentManager(), EnterEmailDialog.TAG);


                    }
            }

            @Override
            public void onRotateClicked() {
                onRotate();
            }

            @Override
            public void onShowController(boolean shouldShow) {
                // Action bar visibility follows the controller's visibility.
                if(shouldShow)
                {
                    actionBar.show();
                }
                else
                {
                    actionBar.hide();
                }
            }

        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving fileReady with the path and URI lets onCreate skip processing the URI again after
        // recreation.
        outState.putParcelable(STATE_VIDEO_URI, contentUri);
        outState.putString(STATE_VIDEO_PATH, mSrcVideoPath);
        outState.putBoolean(STATE_FILE_READY, fileReady);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        // Before the file is ready, the ProcessUriTask event prepares the player instead.
        if (fileReady)
            preparePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        // The player is released on every pause; releasePlayer keeps its position for the next
        // onResume.
        releasePlayer();
        // The shutter covers the surface until onVideoSizeChanged hides it again.
        shutterView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops controller progress updates and event delivery to this destroyed activity.
        mExoController.monitorProgress(false);
        EventBusExt.getDefault().unregister(this);
    }

    /**
     * Maps contentType to an extractor: 3 and 5 to MP4, 4 to MP3, 6 to WebM and 8 to ADTS. Any
     * other value throws.
     */
    private DemoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
        DemoPlayer.RendererBuilder extractorRendererBuilder;
        switch (contentType) {
            case 3: // fall through
            case 5:
                extractorRendererBuilder = new ExtractorRendererBuilder(this, userAgent, contentUri,
                        null, new Mp4Extractor());
                break;

            case 4:
                extractorRendererBuilder = new ExtractorRendererBuilder(this, userAgent, contentUri,
                        null, new Mp3Extractor());
                break;

            case 6:
                extractorRendererBuilder = new ExtractorRendererBuilder(this, userAgent, contentUri,
                        null, new WebmExtractor());
                break;
            case 8:
                extractorRendererBuilder = new ExtractorRendererBuilder(this, userAgent, contentUri,
                        null, new AdtsExtractor());
                break;

            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
        return extractorRendererBuilder;
    }

    /**
     * A player is built only when none exists; it seeks to playerPosition and is wired to the
     * controller and a fresh event logger. It is prepared when new or after an error flagged it.
     * The surface is attached on every call, and playback starts paused.
     */
    private void preparePlayer() {
        progressBar.setVisibility(View.GONE);
        if (player == null) {
            player = new SimpleDemoPlayer(this);
            player.addListener(this);
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
            mExoController.setMediaPlayer(player);
            mExoController.setEnabled(true);
            eventLogger = new EventLogger();
            eventLogger.startSession();
            player.addListener(eventLogger);
        }
        if (playerNeedsPrepare) {
            player.prepare(contentUri);
            playerNeedsPrepare = false;
        }
        player.setSurface(surfaceView.getSurface());
        player.setPlayWhenReady(false);
    }

    private void releasePlayer() {
        if (player != null) {
            // Saved before release so preparePlayer can seek the next player back to this point.
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
            eventLogger.endSession();
            eventLogger = null;
        }

    }

    // SimpleDemoPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Controls reappear at the end of playback, unless the previous state was buffering.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            if (mPrevPlaybackState != ExoPlayer.STATE_BUFFERING) {
                showControls();
                mExoController.playbackEnded();
            }
        }

        // On the first callback after preparing, the duration is valid and is passed to the
        // controller.
        if (mPrevPlaybackState == ExoPlayer.STATE_PREPARING) {
            //player prepared must be called before getDuration returns acurrate results
            mExoController.setDuration((int) player.getDuration());
            if (player.getDuration() < 1000L) {
            }
        }

        // Runs on every state change; startTask cancels earlier thumbs tasks before queuing this
        // one.
        generateThumbs();

        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch(playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                break;
            default:
                text += "unknown";
                break;
        }
        // Stored last so the checks above compare against the state before this one.
        mPrevPlaybackState = playbackState;
        Log.d(PlayerActivity.class.getSimpleName(), text);
    }

    /**
     * Generates thumbs for the scrubber view.
     * The duration is split into TIMEBAR_THUMBNAIL_COUNT equal segments and
     * one thumb is taken from the middle of each segment.
     */
    private void generateThumbs() {
        // Nothing is requested until the duration is known.
        if (player.getDuration() <= 0) {
            return;
        }
        // Segment width in milliseconds; an 8000 ms video gives 1000 ms per segment.
        float scanSegmentWidth = (player.getDuration()/ ((float)TIMEBAR_THUMBNAIL_COUNT));
        float segmentHalfScanStep = scanSegmentWidth/2f;
        List<Long> bitmapZones = new ArrayList<>(TIMEBAR_THUMBNAIL_COUNT+1);

        for(float time = 0; time < TIMEBAR_THUMBNAIL_COUNT; time+= 1.0f) {
            // This is the middle of each segment: with 1000 ms segments the loop yields 500, 1500,
            // ..., 7500.
            long scanStartMillis = (long) (time*scanSegmentWidth+segmentHalfScanStep);
            bitmapZones.add(scanStartMillis);
        }

        // Timestamps are in milliseconds; the task converts them to microseconds.
        TimelineThumbsTask.startTask(this,
                new TimelineThumbsTask(new File(mSrcVideoPath), bitmapZones));
    }

    @Override
    public void onError(Exception e) {
        if (e instanceof UnsupportedDrmException) {
            // Special-case DRM-related errors.
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            // Reason 0 maps to not supported, 1 to unsupported scheme, and anything else to
            // unknown.
            int id = unsupportedDrmException.reason == 0
                    ? R.string.drm_error_not_supported
                    : unsupportedDrmException.reason == 1
                    ? R.string.drm_error_unsupported_scheme
                    : R.string.drm_error_unknown;
            Toast.makeText(getApplicationContext(), id, Toast.LENGTH_LONG).show();
        }
        // The next preparePlayer prepares the same player again with contentUri.
        playerNeedsPrepare = true;
        showControls();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthAspectRatio, int rotation) {
        shutterView.setVisibility(View.GONE);
        // The ratio is displayed width over height: 1920 by 1080 with square pixels gives about
        // 1.78. A zero height falls back to 1 instead of dividing by zero.
        surfaceView.setVideoWidthHeightRatio(
                height == 0 ? 1 : (width * pixelWidthAspectRatio) / height, rotation);
    }

    // User controls

    private void toggleControlsVisibility()  {
        mExoController.toggleControllerVisibility();
    }

    private void showControls() {
        mExoController.showController();
    }

    public void onRotate() {
        surfaceView.rotate90Degrees();
    }

    // VideoSurfaceTextureView.Callback implementation

    @Override
    public void surfaceCreated(Surface surface) {
        // A surface created before the player exists is attached later by preparePlayer.
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void surfaceChanged(int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed() {
        if (player != null) {
            // Detaches the surface so the player stops rendering into one that is gone.
            player.clearSurface();
        }
    }

    public void onEventMainThread(TimelineThumbsTask.Thumb thumb) {
        // Thumbs produced from another video's file are ignored.
        if(thumb.source.getPath().equals(mSrcVideoPath)) {
            addThumb(thumb.thumb);
        }
    }

    public void onEventMainThread(ProcessUriTask task) {
        mSrcVideoPath = task.path;
        TouchlabLog.d(getClass(), "Processed uri, path: " + mSrcVideoPath);
        // A null path means the URI could not be read, so the user is told and the screen closes.
        if (mSrcVideoPath == null) {
            Toast.makeText(this, R.string.could_not_load, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Playback switches to the local file instead of the original URI.
            contentUri = Uri.fromFile(new File(mSrcVideoPath));
            fileReady = true;
            // While paused, the player is prepared later by onResume, because fileReady is now
            // set.
            if (mResumed) {
                preparePlayer();
            }
        }
    }

    private void addThumb(Bitmap bitmap) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Debug.d("Bitmap was created.");
        imageView.setImageBitmap(bitmap);
        mExoController.addTimeBarThumbnail(bitmap);
    }
}
