/*
 * Shows one day of a timeline and lets the user turn a photo, text or video into that day's clip.
 * On creation it reads the Day and Timeline extras, builds the views, then either restores a saved
 * draft or calls loadDay, which plays an existing clip, shows clipping progress or shows the
 * cached-video grid. The floating button opens an action popup that starts the camera or a picker.
 * onActivityResult either hands a video to the clipper activity, finishing this one, or loads a
 * photo through GetImageTask. The draft lives in mImageUri, rotation, mIsRotationApplied and the
 * text field; rotation and the EXIF flag are shared with the background task under a lock on the
 * activity. The Done button turns the draft into a clip task, and the onEventMainThread methods
 * react to bus events.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import co.touchlab.android.onesecondeveryday.events.CloseDayActivityEvent;
import co.touchlab.android.onesecondeveryday.events.NotEnoughStorageEvent;
import co.touchlab.android.onesecondeveryday.helper.ThumbnailHelper;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.tasks.DayClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.queries.ProcessingQuery;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.ui.DayActionAdapter;
import co.touchlab.android.onesecondeveryday.util.FileUtils;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;
import co.touchlab.android.onesecondeveryday.util.StorageUtils;
import co.touchlab.android.onesecondeveryday.util.StringUtils;
import co.touchlab.android.onesecondeveryday.util.UIUtils;
import co.touchlab.android.onesecondeveryday.video.PlayerActivity;
import co.touchlab.android.onesecondeveryday.widget.OseTypeface;

import com.crashlytics.android.Crashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

public class DayActivity extends BaseSecondaryActivity implements RotatePhoneDialogFragment.RotatePhoneCallbacks
{
    /**
     * Keys for the serializable Day and Timeline extras that startMe writes and getExtras reads
     * back.
     */
    public static final  String EXTRA_DAY      = "day";
    public static final  String EXTRA_TIMELINE = "timeline";
    public static final  String EXTRA_FROM_APP = "from_app";
    /**
     * Request code for the video player; it differs from the ACTION_* codes 1 to 3 so
     * onActivityResult can tell the results apart.
     */
    private static final int    REQUEST_PLAYER = 0;
    private static final String TAG            = "DayActivity";
    /**
     * Bundle keys under which onSaveInstanceState stores the draft and UI flags, read back by
     * restoreState.
     */
    private static final String STATE_TEXT              = "state_text";
    private static final String STATE_IMAGE_URI         = "state_image";
    private static final String STATE_ROTATION          = "state_rotation";
    private static final String STATE_PLUS_CLICKED      = "state_plus_clicked";
    private static final String STATE_ROTATION_APPLIED  = "state_rotation_applied";

    /**
     * Request codes for camera capture, the video picker and the photo picker, each branched on in
     * onActivityResult.
     */
    private static final int ACTION_TAKE_VIDEO = 1;
    private static final int ACTION_FLUX_VIDEO = 2;
    private static final int ACTION_FLUX_PHOTO = 3;

    private Timeline mTimeline;
    private Day      mDay;
    private InputMethodManager mInputManager;

    private FloatingActionButton floatingActionButton;
    private View bottomBarActions;
    /**
     * Content URI of the draft photo; null means the draft has no image (see hasImage). A failed
     * load in GetImageTask, resetViews and a newly picked photo all replace or clear it.
     */
    private Uri mImageUri;
    private ImageView mImageView;
    /**
     * Text field holding the draft text; hasText reads its contents, and its focus drives the
     * keyboard through mFocusListener.
     */
    private EditText  mEmptyView;

    /**
     * True while the action popup is open; it is saved so onResume can reopen the popup after the
     * activity is recreated.
     */
    private boolean mIsContentOptionsVisible= false;
    /**
     * Set once the current image's EXIF orientation has been added to rotation, so re-decoding the
     * same image (rotate button, restore) does not add it again.
     */
    private boolean mIsRotationApplied      = false;

    private Application mContext;
    private LocalBroadcastManager mBroadcastMgr;
    private View      mDoneDiscardView;
    /**
     * Degrees passed to the bitmap decoder and to the clip task. The rotate button adds 90 modulo
     * 360; GetImageTask adds the EXIF angle once per image without wrapping, e.g. 270 plus an EXIF
     * angle of 90 gives 360.
     */
    private int       rotation                  = 0;
    /**
     * Bound to the looper of the thread that constructs the activity; used to post fragment work
     * and the keyboard runnable.
     */
    private Handler   mHandler                  = new Handler();

    /**
     * Application-wide cache; hasVideo(dayId) decides whether the video grid is shown for this
     * day.
     */
    private InMemoryMediaCache mediaCache;
    /**
     * Non-null exactly while the action popup is shown; the button's click listener toggles on
     * this.
     */
    private ListPopupWindow listPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = (Application) getApplicationContext();
        mBroadcastMgr = LocalBroadcastManager.getInstance(mContext);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        OseApplication application = (OseApplication) mContext;
        mediaCache = application.getMediaCache();

        // Must run before initActionBar, which titles the bar from mDay.
        getExtras();

        initViews();
        initActionBar();

        // A recreated activity restores its draft instead of calling loadDay, so it does not
        // launch the player again.
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
        else
        {
            loadDay();
        }

        // Applies the text styling, hides the keyboard and refreshes the bar, which switches to
        // Done/Discard when a restored draft has text or an image.
        setImeVisibility(false);
    }

    /**
     * Builds a query for this day and timeline, lets the clipper queue fill it in and reports
     * whether this day is being processed; each call queries the queue again.
     */
    private boolean isClipping()
    {
        ProcessingQuery processingQuery = new ProcessingQuery(DayHelper.fromDay(mDay), mTimeline);
        AbstractClipMakerTask.loadClipperQueue(this).query(processingQuery);
        return processingQuery.dayProcessing;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The flag says the popup was open before recreation but no popup exists now, so the
        // button is clicked after 500 ms to reopen it; that click runs the sync and storage checks
        // again.
        if (mIsContentOptionsVisible && listPopupWindow == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatingActionButton.performClick();
                }
            },500l);
        }

        // Clear all croutons unless a clip is being processed
        if(!isClipping())
            Crouton.clearCroutonsForActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The URI, rotation and both flags are saved together so a reloaded image gets the same
        // rotation without reapplying EXIF.
        outState.putParcelable(STATE_IMAGE_URI, mImageUri);
        outState.putInt(STATE_ROTATION, rotation);
        outState.putBoolean(STATE_PLUS_CLICKED, mIsContentOptionsVisible);
        outState.putBoolean(STATE_ROTATION_APPLIED, mIsRotationApplied);

        // Text is saved only when non-empty; restoreState checks containsKey, so a missing key
        // leaves the field as created.
        if (hasText())
        {
            outState.putString(STATE_TEXT, mEmptyView.getText().toString());
        }

    }

    private void restoreState(Bundle inState)
    {
        rotation = inState.getInt(STATE_ROTATION);
        mImageUri = inState.getParcelable(STATE_IMAGE_URI);
        mIsContentOptionsVisible = inState.getBoolean(STATE_PLUS_CLICKED, false);
        mIsRotationApplied = inState.getBoolean(STATE_ROTATION_APPLIED, false);

        // The image is decoded again because bitmaps are not saved; the restored
        // mIsRotationApplied keeps the EXIF angle from being added twice.
        if (hasImage())
        {
            startImageTask();
        }
        if (inState.containsKey(STATE_TEXT))
        {
            mEmptyView.setText(inState.getString(STATE_TEXT));
        }

        refreshActionBar();

        // A clip started before recreation shows the progress overlay with its clipping text.
        if (isClipping())
        {
            showProgress(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        if (requestCode == REQUEST_PLAYER)
        {
            // Returning from the player with cached videos shows the video grid; the transaction
            // is posted to the handler rather than committed inside this callback.
            if (mediaCache.hasVideo(mDay.getId()))
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showMediaGridFragment(1);
                    }
                });
            }

            // A cancelled result from the player closes the day screen as well.
            if (resultCode == RESULT_CANCELED)
            {
                finish();
            }
        }
        else if ((requestCode == ACTION_TAKE_VIDEO || requestCode == ACTION_FLUX_VIDEO) && resultCode == RESULT_OK)
        {
            Uri videoUri = data.getData();
            if (videoUri != null)
            {
                boolean fromApp = requestCode == ACTION_TAKE_VIDEO;
                if(fromApp)
                    FlurryHelper.logRecordVideoFromApp();
                else
                    FlurryHelper.logFluxUsed("Video");
                
                launchClipper(videoUri, fromApp);
            }
        }
        else if (requestCode == ACTION_FLUX_PHOTO && resultCode == RESULT_OK)
        {
            Uri photoUri = data.getData();
            if (photoUri != null)
            {
                FlurryHelper.logFluxUsed("Photo");
                
                // A new photo starts at rotation 0 with the EXIF flag cleared, so its own
                // orientation is applied once; onMediaEmpty removes any grid fragment.
                mIsRotationApplied = false;
                rotation = 0;
                onMediaEmpty();
                mImageUri = photoUri;
                startImageTask();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // Clears croutons so none stay queued for this activity after it is destroyed.
        Crouton.clearCroutonsForActivity(this);
        super.onDestroy();
    }

    /**
     * Restores the normal bar: hides the rotate bar, shows the floating button and titles the bar
     * with the day's pretty date string.
     */
    private void initActionBar()
    {
        bottomBarActions.setVisibility(View.GONE);
        floatingActionButton.setVisibility(View.VISIBLE);
        initActionBar(DayHelper.getPrettyDateString(mDay), 0);
    }

    /**
     * Reads the Day and Timeline written by startMe.
     */
    private void getExtras()
    {
        Intent intent = getIntent();
        mDay = (Day) intent.getSerializableExtra(EXTRA_DAY);
        mTimeline = (Timeline) intent.getSerializableExtra(EXTRA_TIMELINE);
    }

    /**
     * Inflates the layout and wires every listener; initDoneDiscardViews comes last, inflating the
     * Done/Discard view with the action bar's themed context.
     */
    private void initViews()
    {
        setContentView(R.layout.activity_day);

        mEmptyView = (EditText) findViewById(R.id.day_empty);
        mEmptyView.setOnFocusChangeListener(mFocusListener);

        mImageView = (ImageView) findViewById(R.id.day_image);

        floatingActionButton = (FloatingActionButton) findViewById(R.id.capture);
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // A second tap while the popup is open dismisses it; the dismiss listener then
                // resets the icon, the flag and the button.
                if (listPopupWindow != null) {
                    listPopupWindow.dismiss();
                    listPopupWindow = null;
                }
                else {
                    // Adding media is refused while a sync runs; if the storage check fails, no
                    // popup opens.
                    if (SyncService.isSyncRunning()) {
                        UIUtils.showImpossibleDueSync(DayActivity.this);
                    }
                    else if (StorageUtils.checkHasEnoughStorageForCutMedia()) {
                        floatingActionButton.setImageResource(R.drawable.ic_close);
                        listPopupWindow = new ListPopupWindow(DayActivity.this);
                        // DayHelper.isToday(mDay) is passed to the adapter that builds the action
                        // rows.
                        listPopupWindow.setAdapter(new DayActionAdapter(DayActivity.this, R.layout.item_day_action,DayHelper.isToday(mDay)));
                        listPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(DayActivity.this, android.R.color.transparent));
                        listPopupWindow.setAnchorView(v);
                        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // After dismissal the state resets and the button, disabled while
                                // the popup was shown, is re-enabled only after 300 ms.
                                listPopupWindow = null;
                                mIsContentOptionsVisible = false;
                                floatingActionButton.setImageResource(R.drawable.ic_plus);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        floatingActionButton.setEnabled(true);
                                    }
                                }, 300l);
                            }
                        });
                        listPopupWindow.setContentWidth(getResources().getDimensionPixelSize(R.dimen.action_width_popup));
                        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Item tags are set by DayActionAdapter
                                switch ((Integer)view.getTag()) {
                                    case DayActionAdapter.ADD_PHOTO:
                                        launchFluxPhoto();
                                        break;
                                    case DayActionAdapter.ADD_VIDEO:
                                        launchFlux();
                                        break;
                                    case DayActionAdapter.TAKE_VIDEO:
                                        dispatchTakeVideoIntent();
                                        break;

                                }
                                // After starting an action the popup is dismissed if still open,
                                // which runs the reset in the dismiss listener.
                                if (listPopupWindow != null) {

                                    listPopupWindow.dismiss();
                                }
                            }
                        });
                        listPopupWindow.show();
                        mIsContentOptionsVisible = true;
                        floatingActionButton.setEnabled(false);
                    }
                }
            }
        });

        bottomBarActions = findViewById(R.id.rotate_text_bottom_bar);
        findViewById(R.id.rotate_image).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Locked because GetImageTask adds to rotation on a background thread. Example: 0,
                // then 90, 180, 270 and back to 0 on the fourth tap; the image is then decoded
                // again at the new angle.
                synchronized (DayActivity.this)
                {
                    rotation = (rotation + 90) % 360;
                }
                startImageTask();
            }
        });
        initDoneDiscardViews();
    }

    /**
     * Reads the view's visibility, not mImageUri, so it stays false until a bitmap has been shown.
     */
    public boolean isShowingImage()
    {
        return mImageView.getVisibility() == View.VISIBLE;
    }

    /**
     * Drops the whole draft; setImeVisibility(false) also refreshes the bar, which returns to the
     * normal state because no draft remains.
     */
    private void resetViews()
    {
        mImageUri = null;
        mImageView.setImageBitmap(null);
        mImageView.setVisibility(View.INVISIBLE);
        mEmptyView.setText("");
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.clearFocus();
        setImeVisibility(false);

    }

    /**
     * A draft not being clipped shows Done/Discard, plus the rotate bar in place of the floating
     * button when an image is shown; otherwise the normal bar comes back.
     */
    private void refreshActionBar()
    {
        if (hasDraft() && !isClipping())
        {
            if (isShowingImage())
            {
                bottomBarActions.setVisibility(View.VISIBLE);
                floatingActionButton.setVisibility(View.GONE);

            }
            showDoneDiscardActions();
        }
        else
        {
            bottomBarActions.setVisibility(View.GONE);
            floatingActionButton.setVisibility(View.VISIBLE);
            initActionBar();
        }

    }

    private void initDoneDiscardViews()
    {
        // Inflated with a null parent; showDoneDiscardActions supplies the layout params when it
        // sets this as the custom view.
        mDoneDiscardView = (( LayoutInflater) getSupportActionBar().getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ab_done_discard, null);
        mDoneDiscardView.findViewById(R.id.actionbar_done).setOnClickListener(mDoneListener);
        mDoneDiscardView.findViewById(R.id.actionbar_discard).setOnClickListener(mDiscardListner);
    }

    /**
     * Done needs an image or text; otherwise it only shows a hint crouton.
     */
    private View.OnClickListener mDoneListener      = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            TouchlabLog.ua(DayActivity.class, "Done clicked");
            if(mImageUri == null && !hasText())
                Crouton.makeText(DayActivity.this, R.string.photo_or_text_first, Constants.CROUTON_STYLE).show();
            else
                makeTextImageClip();
        }
    };

    private boolean hasText() {
        String text = mEmptyView.getText().toString();
        return !TextUtils.isEmpty(text);
    }

    /**
     * Posted rather than called directly, and removed again when the keyboard is hidden before it
     * runs.
     */
    private Runnable           mShowImeRunnable        = new Runnable()
    {
        @Override
        public void run()
        {
            if (mInputManager != null)
            {
                mInputManager.showSoftInput(mEmptyView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * Discard clears the draft and restores the normal action bar.
     */
    private View.OnClickListener mDiscardListner = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            TouchlabLog.ua(DayActivity.class, "Discard clicked");
            resetViews();
            initActionBar();
        }
    };
    public void showDoneDiscardActions()
    {
        Log.i("DayActivity", "showDoneDiscardActions");
        ActionBar actionBar = getSupportActionBar();
        // The mask clears home-as-up, title and home and keeps only the custom view, so
        // Done/Discard fill the bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(mDoneDiscardView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // Zeroes the toolbar's content insets so the custom view spans the full width.
        Toolbar parent = (Toolbar) mDoneDiscardView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }

    /**
     * Checks in order: an existing clip opens the player, falling back to the grid plus an alert
     * if launching throws; then clip progress; then the cached-video grid. With none of these the
     * empty text field stays.
     */
    private void loadDay()
    {
        if (mDay.hasClip)
        {
            try{
                launchVideoPlayer();
            }
            catch (Exception ex){
                showMediaGridFragment(1);
                Crouton.makeText(this, R.string.unable_to_load_clip, Style.ALERT).show();
            }
        }
        else if (isClipping())
        {
            showProgress(true);
        }
        else if (mediaCache.hasVideo(mDay.getId()))
        {
            showMediaGridFragment(1);
        }
    }

    /**
     * The flag only toggles the clipping text, so image loading passes false for a bare spinner;
     * the text field is hidden until GetImageTask makes it visible again.
     */
    private void showProgress(boolean isClipping)
    {
        findViewById(R.id.day_clipping).setVisibility(View.VISIBLE);
        findViewById(R.id.day_clipping_text).setVisibility(isClipping ? View.VISIBLE:View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void hideProgress()
    {
        findViewById(R.id.day_clipping).setVisibility(View.GONE);
    }

    private void showMediaGridFragment(int mode)
    {
        // Only the photo grid (mode 0) goes on the back stack
        boolean addToBackstack = mode == 0;

        // Tagged with TAG so onMediaEmpty can find and remove it.
        MediaGridFragment f = MediaGridFragment.newInstance(mDay, mDay, mode);
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (addToBackstack)
        {
            // The photo grid sits on the back stack, so back returns to the draft and onImageClick
            // or onVideoClick pops it after a pick.
            ft.addToBackStack(null);
        }
        ft.replace(R.id.container, f, TAG);
        ft.commit();
    }

    private void launchVideoPlayer()
    {
        Intent intent = VideoPlayerActivity.getStartIntent(mContext,mDay,mTimeline, DayHelper.getFormattedDateString(mDay),R.drawable.ic_action_day,null);
        // The result comes back to onActivityResult under REQUEST_PLAYER.
        intent.putExtra("extra_from_day", true);

        startActivityForResult(intent, REQUEST_PLAYER);
    }

    /**
     * Builds a MediaStore image URI from the picked id and resets rotation under the same lock
     * GetImageTask uses, so the new image gets its own EXIF angle.
     */
    public void onImageClick(long id){
        getFragmentManager().popBackStack();
        mImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        synchronized (DayActivity.this)
        {
            mIsRotationApplied = false;
            rotation = 0;
        }
        startImageTask();
    }

    public void startImageTask()
    {
        showProgress(false);
        // Runs on the thread-pool executor and passes no params; the task reads mImageUri and
        // rotation from the activity.
        new GetImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onVideoClick(long id)
    {
        getFragmentManager().popBackStack();
        // A grid video is treated as not recorded in-app.
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        launchClipper(uri, false);
    }

    public void launchClipper(Uri uri, boolean fromApp)
    {
        TouchlabLog.ua(DayActivity.class, "onVideoClick - "+uri.getPath());
        // The day screen finishes before the clipper starts, so it is not left behind the clipper.
        finish();

        final Intent intent = PlayerActivity.makeClipperActivityIntent(this, uri, mTimeline, mDay, fromApp);

        this.startActivity(intent);
    }

    /**
     * Removes the grid fragment tagged TAG, if present, on a posted runnable.
     */
    public void onMediaEmpty()
    {
        Log.d(TAG, "onMediaEmpty");
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Fragment f = getFragmentManager().findFragmentByTag(TAG);
                if (f != null)
                {
                    getFragmentManager().beginTransaction().remove(f).commit();
                }
            }
        });
    }

    /**
     * Opens the photo grid in mode 0, which goes on the back stack.
     */
    public void onImageButtonClick(View v)
    {
        TouchlabLog.ua(DayActivity.class, "onImageButtonClick");
        showMediaGridFragment(0);
    }

    public void onTextButtonClick(View v)
    {
        TouchlabLog.ua(DayActivity.class, "onTextButtonClick");
        // Requesting focus also fires mFocusListener, which calls setImeVisibility(true).
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.setFocusableInTouchMode(true);
        mEmptyView.requestFocus();
        setImeVisibility(true);
    }

    /**
     * Resolves the image to a file path and the text to a string, leaving either null when absent,
     * queues the clip task with the current rotation and closes the screen. Example: text only
     * gives imagePath null.
     */
    private void makeTextImageClip()
    {
        String imagePath = null;
        if (hasImage())
        {
            imagePath = FileUtils.getAbsolutePathFromUri(mContext, mImageUri);

            if (imagePath == null)
            {
                // A path that cannot be resolved is reported, and the task still runs with a null
                // path.
                Crashlytics.logException(new Throwable("Image path null, failed to process uri: " + mImageUri));
            }
        }

        String text = null;
        if (hasText())
        {
            text = mEmptyView.getText().toString();
        }

        AbstractClipMakerTask.runTextImageClippingTask(mContext, text, imagePath, mTimeline, mDay, rotation);
        finish();
    }

    /**
     * Showing the keyboard closes the popup, hides the floating button and shows Done/Discard,
     * plus the rotate bar over an image. Hiding it cancels a pending show, hides the keyboard and
     * refreshes the bar, which may hide the floating button again for an image draft.
     */
    private void setImeVisibility(boolean visible)
    {
        updateTextDisplay(visible);

        if (visible)
        {
            if (listPopupWindow != null) {
               listPopupWindow.dismiss();
            }
            floatingActionButton.setVisibility(View.GONE);
            showDoneDiscardActions();

            if (isShowingImage())
            {
                bottomBarActions.setVisibility(View.VISIBLE);
                floatingActionButton.setVisibility(View.GONE);
            }
            mHandler.post(mShowImeRunnable);
        }
        else
        {
            floatingActionButton.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(mShowImeRunnable);
            if (mInputManager != null)
            {
                mInputManager.hideSoftInputFromWindow(mEmptyView.getWindowToken(), 0);
            }

            refreshActionBar();
        }
    }

    private View.OnFocusChangeListener mFocusListener       = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Ties the keyboard to the text field's focus.
            setImeVisibility(hasFocus);
        }
    };

    /**
     * With text or an open keyboard the field uses a bold 64 sp typeface and no hint; otherwise a
     * 22 sp default typeface with the empty-day hint.
     */
    private void updateTextDisplay(boolean keyboardVisible)
    {
        //Has text or keyboard showing
        if (hasText() || keyboardVisible)
        {
            mEmptyView.setHint("");
            mEmptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
            mEmptyView.setTypeface(OseTypeface.getTypefacedFont(Typeface.BOLD), 0);
        }
        else
        {
            mEmptyView.setHint(R.string.no_content_for_today);
            mEmptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            mEmptyView.setTypeface(null, 0);
        }
    }

    /**
     * RotatePhoneCallbacks entry point; starts the camera and shows an alert when no app can take
     * the capture intent.
     */
    @Override
    public void onRotate()
    {
        try
        {
            launchTakeVideoIntent();
        }
        catch(ActivityNotFoundException e)
        {
            Crouton.makeText(DayActivity.this, R.string.no_video_activity, Style.ALERT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // The home button behaves like back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Reads the image's EXIF orientation once, rejects gifs and decodes a sampled bitmap at the
     * current rotation; onPostExecute shows it or drops the image from the draft.
     */
    private class GetImageTask extends AsyncTask<Uri, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(Uri... params)
        {
            Bitmap bm = null;
            try
            {
                // Any failure in the path lookup or EXIF read is logged, and decoding still goes
                // ahead from the URI with the current rotation.
                String fileName = getRealPathFromURI(mImageUri);
                if (fileName != null)
                {

                    ExifInterface exif = new ExifInterface(fileName);

                    synchronized (DayActivity.this)
                    {
                        if (!mIsRotationApplied)
                        {
                            // Example: rotation 0 and EXIF ORIENTATION_ROTATE_270 give 270; the
                            // flag stops later runs from adding it again.
                            rotation += getRotationAngle(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL));
                            mIsRotationApplied = true;
                        }
                    }

                    // A gif returns null, so onPostExecute clears the image and shows the
                    // not-loaded alert.
                    if(fileName.endsWith("gif")){
                        TouchlabLog.w(DayActivity.class, "Image can't be a gif");
                        return null;
                    }
                }
            }
            catch (Exception e)
            {
                TouchlabLog.e(DayActivity.class, e);
            }

            Debug.d("Loading image " + mImageUri.toString());
            try
            {
                // An IOException leaves bm null, which onPostExecute treats as a failed load.
                bm = ThumbnailHelper.decodeSampledBitmap(getApplicationContext(), mImageUri, rotation);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return bm;
        }

        /**
         * Maps the three rotation EXIF values to degrees; every other value, including flips,
         * gives 0.
         */
        private int getRotationAngle(int rotationValue)
        {
            if (rotationValue == ExifInterface.ORIENTATION_ROTATE_90){
                return 90;
            } else if (rotationValue == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (rotationValue == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            } else {
                return 0;
            }
        }


        /**
         * Queries the DATA column of the content URI and returns the first row's value; exceptions
         * propagate to doInBackground's catch, and the cursor is closed either way.
         */
        public String getRealPathFromURI(Uri contentUri)
        {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
            try
            {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            }
            finally
            {
                cursor.close();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bm)
        {
            // On failure the URI is cleared, so hasImage and hasDraft no longer count the image.
            if (bm != null)
            {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageBitmap(bm);
            }
            else
            {
                mImageUri = null;
                Crouton.makeText(DayActivity.this, R.string.photo_not_loaded, Style.ALERT).show();
            }

            // Over an image the text field stays visible only when it holds text, so an empty hint
            // is never drawn on the photo. Without an image it stays, so text can still be written.
            if (hasText() || bm == null){
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.INVISIBLE);
            }

            // Removes the overlay that startImageTask showed and rebuilds the bar for the new
            // draft state.
            hideProgress();
            refreshActionBar();
        }
    }

    /**
     * A draft is any text or image, which decides between Done/Discard and the normal bar.
     */
    private boolean hasDraft()
    {
        return hasText() || hasImage();
    }

    /**
     * Only the URI is checked, so it is true while a bitmap is still loading.
     */
    private boolean hasImage()
    {
        return mImageUri != null;
    }
    /**
     * With options the start goes through ActivityCompat using their bundle; without them it is a
     * plain start.
     */
    public static void startMe(Activity activity, Day day, Timeline timeline, ActivityOptionsCompat options){
        Intent intent = new Intent(activity, DayActivity.class);
        intent.putExtra(EXTRA_DAY, day);
        intent.putExtra(EXTRA_TIMELINE, timeline);

        if(options == null){
            activity.startActivity(intent);
        }else{
            ActivityCompat.startActivity(activity, intent, options.toBundle());
        }
    }

    private void dispatchTakeVideoIntent()
    {
        try{
            // In portrait a dialog asks the user to rotate and its onRotate callback starts the
            // camera; in landscape the camera starts at once.
            if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
                try {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    RotatePhoneDialogFragment rpdf = new RotatePhoneDialogFragment();
                    rpdf.show(ft, "rotate");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } else {
                launchTakeVideoIntent();
            }
        }
        catch (ActivityNotFoundException ex){
            Crouton.makeText(DayActivity.this, R.string.no_video_activity, Style.ALERT).show();
        }
    }

    private void launchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
    }

    private void launchFlux()
    {
        Intent i;
        // A video picker wrapped in a chooser with an empty title; the result comes back as
        // ACTION_FLUX_VIDEO.
        i = new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        i.setType("video/*");
        Intent chooser = Intent.createChooser(i, "");
        startActivityForResult(chooser, ACTION_FLUX_VIDEO);
    }

    private void launchFluxPhoto()
    {
        // Same as launchFlux but for images, returning as ACTION_FLUX_PHOTO.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(i, "");
        startActivityForResult(chooser, ACTION_FLUX_PHOTO);
    }

    public void onEventMainThread(DayClipMakerTask task)
    {
        // Reacts only if this screen is not finishing and the task's day string and timeline
        // directory both match; loadDay then opens the player.
        if (!isFinishing() && StringUtils.equals(DayHelper.fromDay(mDay), DayHelper.fromDay(task.getDay())) && StringUtils.equals(mTimeline.directoryPath, task.getTimeline().directoryPath))
        {
            mDay.hasClip = true;
            loadDay();
        }
    }

    public void onEventMainThread(CloseDayActivityEvent event)
    {
        // Bus request that closes this screen.
        finish();
    }

    public void onEventMainThread(NotEnoughStorageEvent event){
        // The storage dialog is shown only while the activity is not stopped.
        if(!isStopped()){
            NotEnoughStorageDialogFragment.displayDialog(this, event);
        }
    }
}
