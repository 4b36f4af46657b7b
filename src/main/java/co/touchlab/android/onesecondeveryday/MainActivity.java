/*
 * Runs the main screen: a timeline spinner in the action bar, a fragment for the selected
 * timeline, a floating capture button, a slide-up panel of compilation buttons and a sync progress
 * bar. A loader fills the spinner's adapter. onLoadFinished picks a row, and changeTimeline swaps
 * in a FreestyleFragment or CalendarFragment under the shared TAG. The menu, back key and
 * compilation buttons later look up that fragment by TAG. Event-bus handlers named
 * onEventMainThread react to sync progress, compilation results, storage and banner events, mostly
 * by reloading the list or showing a message.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.broadcasts.SyncStatusReceiver;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.events.BannerLoadedEvent;
import co.touchlab.android.onesecondeveryday.events.ClipVideoEvent;
import co.touchlab.android.onesecondeveryday.events.HighResFailureEvent;
import co.touchlab.android.onesecondeveryday.events.NotEnoughStorageEvent;
import co.touchlab.android.onesecondeveryday.events.SyncFinishedEvent;
import co.touchlab.android.onesecondeveryday.events.SyncStartedEvent;
import co.touchlab.android.onesecondeveryday.events.SyncStatusChangedEvent;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.migration.MigrationAnnouncementActivity;
import co.touchlab.android.onesecondeveryday.migration.MigrationMessage;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.tasks.CreateDefaultTimelineTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.CalendarCompilationTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.FreestyleCompilationTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTaskOld;
import co.touchlab.android.onesecondeveryday.tasks.drive.TimelineLastAccessedTask;
import co.touchlab.android.onesecondeveryday.tasks.loaders.TimelineLoader;
import co.touchlab.android.onesecondeveryday.tasks.sync.SyncLocalStorage;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.ui.TimelineNavAdapter;
import co.touchlab.android.onesecondeveryday.ui.dialogs.DecodingSettingsDialog;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;
import co.touchlab.android.onesecondeveryday.util.OseLogger;
import co.touchlab.android.onesecondeveryday.util.RequestUtil;
import co.touchlab.android.onesecondeveryday.util.StorageUtils;
import co.touchlab.ir.util.NetUtils;
import co.touchlab.android.onesecondeveryday.util.UIUtils;
import android.widget.AdapterView;
import co.touchlab.android.onesecondeveryday.widget.HUNController;
import co.touchlab.android.onesecondeveryday.widget.SkinnySpinner;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.crashlytics.android.Crashlytics;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements RotatePhoneCallbacks so that the dialog shown when recording is asked for in portrait
 * can call onRotate to start the camera.
 */
public class MainActivity extends BaseTrackerActivity
  implements RotatePhoneDialogFragment.RotatePhoneCallbacks
{
  /**
   * Request codes for startActivityForResult. onActivityResult acts only on ACTION_TIMELINE,
   * ACTION_TAKE_VIDEO and ACTION_RETRIEVE_VIDEO, and only with RESULT_OK.
   */
  public static final int ACTION_TAKE_VIDEO = 0;
  public static final int ACTION_TIMELINE = 1;
  public static final int ACTION_RETRIEVE_VIDEO = 3;
  public static final int ACTION_CLIP_VIDEO = 4;
  public static final int ACTION_REQUEST_PLAYER = 5;
  /**
   * Sentinel meaning no spinner position was restored; restoredNavSelection starts at this value.
   */
  public static final int UNINITIALIZED_INT = -1;
  /**
   * Id of the one loader that reads the timeline list; every initLoader and restartLoader call
   * here pairs it with loaderCallbacks.
   */
  private static final int LOADER_TIMELINE = 0;
  /**
   * Also the tag under which the current timeline fragment is added, so findFragmentByTag(TAG)
   * returns the fragment shown in R.id.container.
   */
  private static final String TAG = "MainActivity";

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
  private static final String STATE_SHOWING_COMP_BUTTONS = "showing_buttons";
  private static final String STATE_MAKING_COMP = "making_comp";
  private static final String DRIVE_DIALOG = "drive_dialog";
  private static final String CROWDS_INTRO_DIALOG = "crowds_intro_dialog";

  /**
   * Set only when a sync finishes. It makes the next changeTimeline build a new fragment even for
   * the timeline already shown, then clears itself.
   */
  private boolean mIsShouldResetCurrentFragment = false;
  /**
   * True from the first sync status change until the sync finishes. While true, a loader reload
   * returns the spinner to the timeline that was selected before the reload.
   */
  private boolean mIsKeepSameTimelineOnReload = false;
  /**
   * Bound to the thread that creates the activity. Posts run work after the current message, once
   * a selection or menu change has been handled.
   */
  private Handler mHandler = new Handler();
  private TimelineNavAdapter mNavAdapter;
  private SkinnySpinner mNavSpinner;
  private View mOverlayView;
  private TextView mToolTipComp;
  private TextView mToolTipView;
  private LinearLayout mCompilationButtons;
  private ProgressBar mProgressBar;
  private View mProgressContainer;
  private View mNoContentContainer;
  /**
   * Set when the custom compilation starts. While true, onCreateOptionsMenu hides the capture
   * button and the menu items; it is saved and restored with instance state.
   */
  public boolean makingAComp;
  /**
   * Registered in onStart and unregistered in onStop, so it receives local broadcasts only while
   * the activity is started.
   */
  private SyncStatusReceiver mSyncStatusReciever;
  /**
   * How many instances are between onStart and onStop; static, so it is shared by every
   * instance.
   */
  private static int sStartedCount = 0;
  /**
   * Drives the heads-up notice shown when a sync ends; it is built over the window's root view in
   * initViews.
   */
  private HUNController mHunController;
  protected boolean mIsKilled = false;
  /**
   * Called when the manage-timelines entry is chosen, and refused with a message while a sync
   * runs. Dismissing the spinner is posted so it happens after the timelines screen has been
   * started.
   */
  public void manageTimelinesClicked()
  {
    if(SyncService.isSyncRunning())
    {
      UIUtils.showImpossibleDueSync(MainActivity.this);
    }
    else
    {
      dispatchManageTimelinesIntent();
      mHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          mNavSpinner.dismiss();
        }
      });
    }
  }

  /**
   * Ten seconds in milliseconds (1000 * 10 = 10000), used as the Crouton display duration.
   */
  private static final int DRIVE_CROUTON_DURATION = 1000 * 10;
  private static final Configuration DRIVE_CROUTON_CONFIGURATION =
    new Configuration.Builder().setDuration(DRIVE_CROUTON_DURATION).build();

  /**
   * Starts a new MainActivity from the given activity with a plain explicit intent and no flags.
   */
  public static void callMe(Activity activity)
  {
    Intent intent = new Intent(activity, MainActivity.class);
    activity.startActivity(intent);
  }

  /**
   * True while at least one MainActivity instance is between onStart and onStop.
   */
  public static boolean isRunning()
  {
    return sStartedCount > 0;
  }

  /**
   * Removes the fragment tagged TAG, then pops the back stack. popBackStack is asynchronous, so
   * the entry count doesn't drop inside the loop, and one pop is queued per entry.
   */
  public void clearBackStack()
  {
    Fragment currentFragment = getFragmentManager().findFragmentByTag(TAG);
    if(currentFragment != null)
    {
      getFragmentManager().beginTransaction().remove(currentFragment).commit();
    }

    FragmentManager fm = getFragmentManager();
    for(int i = 0; i < fm.getBackStackEntryCount(); ++i)
    {
      fm.popBackStack();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    /*
    *
    * We are finishing activity in case:
    * 1. We already have open one (MainActivity) in the stack
    * 2. Intent to open us is MAIN/LAUNCHER
    *
    * In such situation we want to behave like launcher which mean that no other MainActivity's should be in the stack.
    * So we are killing all except first one.
    *
    * */
    if(!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null &&
      getIntent().getAction().equals(Intent.ACTION_MAIN))
    {
      finish();
      return;
    }

    // Reached only past the launcher check above, so a finished duplicate never updates
    // preferences.
    Activity mainActivity = MainActivity.this;
    AppPreferences instance = AppPreferences.getInstance(mainActivity.getApplicationContext());
    instance.setNoLongerFirstTime();

    // The views must exist before initActionBar puts mNavSpinner into the action bar and before
    // the panel state below is restored.
    initViews();
    initActionBar();

    // Restores the compilation panel without animation. The saved spinner position waits in
    // restoredNavSelection until the loader delivers rows to select from.
    if(savedInstanceState != null)
    {
      if(savedInstanceState.getBoolean(STATE_SHOWING_COMP_BUTTONS))
      {
        toggleCompilationButtons(true, false);
      }
      makingAComp = savedInstanceState.getBoolean(STATE_MAKING_COMP);
      restoredNavSelection = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM);
    }

    // Both this initLoader and the restartLoader in onStart deliver their result to
    // loaderCallbacks.onLoadFinished.
    getSupportLoaderManager().initLoader(LOADER_TIMELINE, null, loaderCallbacks);
    queryMigrationMessage();
  }

  /**
   * Fetches the migration message on a new worker thread; processMigrationMessage then runs on
   * that same thread, not the main thread.
   */
  private void queryMigrationMessage()
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        MigrationMessage migrationMessage = RequestUtil.requestMigrationMessage();
        processMigrationMessage(migrationMessage);
      }
    }).start();
  }

  /**
   * A null message does nothing. Otherwise the announcement screen opens only when the message id
   * differs from the id saved in preferences; an id equal to the saved one is not shown.
   */
  private void processMigrationMessage(MigrationMessage migrationMessage)
  {
    if(migrationMessage != null)
    {
      boolean isNewMessageIdEqualsSaved = AppPreferences.getInstance(this)
                                                        .getLastMigrationMessageId()
                                                        .equals(migrationMessage.getId());


      if(!isNewMessageIdEqualsSaved)
      {
        MigrationAnnouncementActivity.startActivity(this,migrationMessage);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Brings the progress bar in line with SyncService's static state, counts this instance as
   * started, reloads the timelines and listens for local sync-status broadcasts.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    updateProgressVisibility();

    sStartedCount++;
    getSupportLoaderManager().restartLoader(LOADER_TIMELINE, null, loaderCallbacks);

    mSyncStatusReciever = new SyncStatusReceiver();
    IntentFilter filter = new IntentFilter("sync_status_reciever_action");
    LocalBroadcastManager.getInstance(this).registerReceiver(mSyncStatusReciever, filter);
  }

  /**
   * Mirrors onStart: it uncounts the instance, drops the receiver and hides the bar.
   * updateProgressVisibility shows the bar again on the next start if a sync is still running.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    sStartedCount--;
    if(mSyncStatusReciever != null)
    {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncStatusReciever);
    }
    mProgressContainer.setVisibility(View.GONE);
  }

  /**
   * A negative last progress makes the bar indeterminate; otherwise it shows that value. For
   * example, getLastProgress() of -1 gives a spinning bar, and 40 sets progress to 40.
   */
  private void updateProgressVisibility()
  {
    if(SyncService.isSyncRunning())
    {
      mProgressContainer.setVisibility(View.VISIBLE);
      if(SyncService.getLastProgress() < 0)
      {
        mProgressBar.setIndeterminate(true);
      }
      else
      {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(SyncService.getLastProgress());
      }
    }
    else
    {
      mProgressContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Stops event-bus delivery to the onEventMainThread handlers and clears this activity's Croutons
   * before the base teardown.
   */
  @Override
  protected void onDestroy()
  {
    EventBusExt.getDefault().unregister(this);
    Crouton.clearCroutonsForActivity(this);

    super.onDestroy();
  }

  /**
   * Saves the spinner position, whether the compilation panel is open and makingAComp, for
   * onCreate to restore.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, mNavSpinner.getSelectedItemPosition());
    outState.putBoolean(STATE_SHOWING_COMP_BUTTONS, isCompilationsButtonsVisible());
    outState.putBoolean(STATE_MAKING_COMP, makingAComp);
  }

  /**
   * Rerun after each invalidateOptionsMenu. Items show only when a timeline fragment is present,
   * it is not managing and no custom compilation is in progress. An open compilation panel keeps
   * them visible but disables settings and crowds and hides the capture button. The capture button
   * is also hidden on devices with no camera. It is a floating view, not a menu item, yet its
   * visibility is set here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.activity_main, menu);
    MenuItem choose = menu.findItem(R.id.menu_choose);
    MenuItem settings = menu.findItem(R.id.menu_settings);
    MenuItem crowds = menu.findItem(R.id.menu_crowds);

    TimelineFragment f = (TimelineFragment) getFragmentManager().findFragmentByTag(TAG);

    if(f != null && !f.isManaging() && !makingAComp)
    {
      capture.setVisibility(View.VISIBLE);
      crowds.setVisible(true);
      settings.setVisible(true);

      if(isCompilationsButtonsVisible())
      {
        capture.setVisibility(View.GONE);
        settings.setEnabled(false);
        crowds.setEnabled(false);
      }
      else
      {
        capture.setVisibility(View.VISIBLE);
        settings.setEnabled(true);
        crowds.setEnabled(true);
      }

      if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
      {
        capture.setVisibility(View.GONE);
      }
    }
    else
    {
      capture.setVisibility(View.GONE);
      choose.setVisible(false);
      crowds.setVisible(false);
      settings.setVisible(false);
    }

    return true;
  }

  /**
   * Each menu choice logs analytics first, then acts. The home/up button appears only while the
   * compilation panel is open, and it closes the panel. Every item is reported as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case R.id.menu_crowds:
        TouchlabLog.ua(MainActivity.class, "Menu - Crowds");
        FlurryHelper.logCrowdsVisited();
        TouchlabLog.sendAnalytics(this, "main", "Click_Crowds", String.valueOf(OseApplication.version), null);

        launchCrowds();
        break;
      case R.id.menu_choose:
        TouchlabLog.ua(MainActivity.class, "Menu - choose");
        FlurryHelper.logCompilationButtonPressed();
        TouchlabLog.sendAnalytics(this, "main", "Click_Comp", String.valueOf(OseApplication.version), null);
        toggleCompilationButtons(!isCompilationsButtonsVisible(), true);
        break;
      case R.id.menu_settings:
        TouchlabLog.ua(MainActivity.class, "Menu - settings");
        FlurryHelper.logSettingsVisited();
        TouchlabLog.sendAnalytics(this, "main", "Click_Settings", String.valueOf(OseApplication.version), null);
        startActivity(new Intent(this, SettingsActivity.class));
        queueTransitions();
        break;
      case android.R.id.home:
        toggleCompilationButtons(false, true);
        break;
    }

    return true;
  }

  /**
   * Opens the crowds screen with a slide in from the right.
   */
  public void launchCrowds()
  {
    startActivity(CrowdsActivity.getLaunchIntent(this));
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
  }

  /**
   * The R.bool.inverse_anim resource picks whether the next screen slides in from the top or from
   * the bottom; the outgoing screen fades either way. This must follow startActivity to affect
   * that transition.
   */
  public void queueTransitions()
  {
    boolean inverse = getResources().getBoolean(R.bool.inverse_anim);
    if(inverse)
    {
      overridePendingTransition(R.anim.slide_in_from_top, android.R.anim.fade_out);
    }
    else
    {
      overridePendingTransition(R.anim.slide_in_from_bot, android.R.anim.fade_out);
    }
  }

  /**
   * A successful return from the timelines screen reloads the list from the first row. A
   * successful capture or pick is handed off as a ClipVideoEvent, with a flag telling the two
   * apart. Other codes and cancelled results only reach the base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    TouchlabLog.d(getClass(), "Got request code: " + requestCode + " and result: " + resultCode);

    if(requestCode == ACTION_TIMELINE && resultCode == Activity.RESULT_OK)
    {
      clearAndRestartLoader();
    }
    else if((requestCode == ACTION_TAKE_VIDEO || requestCode == ACTION_RETRIEVE_VIDEO) && resultCode == Activity.RESULT_OK)
    {
      boolean fromTakeVideo = requestCode == ACTION_TAKE_VIDEO;

      if(fromTakeVideo)
      {
        FlurryHelper.logRecordVideoFromApp();
      }
      //Pass this to the detached handler
      EventBusExt.getDefault().post(new ClipVideoEvent(data, fromTakeVideo));
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Setting the restored position to 0 makes onLoadFinished silently select the first row before
   * the last-opened timeline name may move the selection.
   */
  public void clearAndRestartLoader()
  {
    restoredNavSelection = 0;
    getSupportLoaderManager().restartLoader(LOADER_TIMELINE, null, loaderCallbacks);
  }

  /**
   * Back first leaves managing mode in the timeline fragment, then closes the compilation panel,
   * and only then finishes as usual.
   */
  @Override
  public void onBackPressed()
  {
    TimelineFragment f = (TimelineFragment) getFragmentManager().findFragmentByTag(TAG);
    if(f != null && f.isManaging())
    {
      f.stopManaging();
    }
    else if(isCompilationsButtonsVisible())
    {
      toggleCompilationButtons(false, true);
    }
    else
    {
      super.onBackPressed();
    }
  }

  /**
   * Inflates the layout and wires the listeners. Most other methods use the fields set here
   * without null checks, so this must run early in onCreate.
   */
  private void initViews()
  {
    setContentView(R.layout.activity_main);

    mHunController = new HUNController(getWindow().getDecorView().getRootView());

    //long click on the custom button acts like a regular click
    findViewById(R.id.custom_button).setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        onCompilationsButtonClick(v);
        return true;
      }
    });

    // This container holds the freestyle button and the calendar button group that
    // toggleCompilationButtons switches between.
    mCompilationButtons = (LinearLayout) findViewById(R.id.bottom_buttons);
    // Build navigation adapter
    mNavAdapter = new TimelineNavAdapter(this);

    // Setup spinner navigation
    mNavSpinner = new SkinnySpinner(this);
    mNavSpinner.setOnItemSelectedListener(itemSelectedListener);
    mNavSpinner.setAdapter(mNavAdapter);

    setTitle(R.string.new_compilation);

    mOverlayView = findViewById(R.id.overlay);
    // Tapping the dimmed overlay closes an open compilation panel.
    mOverlayView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(isCompilationsButtonsVisible())
        {
          toggleCompilationButtons(false, true);
        }
      }
    });

    mToolTipComp = (TextView) findViewById(R.id.tooltip_comp);
    mToolTipView = (TextView) findViewById(R.id.tooltip);

    capture = (FloatingActionButton) findViewById(R.id.capture);

    // Capture is refused during a sync. Otherwise it logs the type of the selected timeline, when
    // there is one, and starts recording only if there is enough storage for cut media.
    capture.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(SyncService.isSyncRunning())
        {
          UIUtils.showImpossibleDueSync(MainActivity.this);
        }
        else
        {
          TouchlabLog.ua(MainActivity.class, "FAB - capture");
          Timeline timeline = getCurrentTimeline();
          if(timeline != null)
          {
              TouchlabLog.sendAnalytics(MainActivity.this, timeline.getType() == Timeline.Type.Calendar ? "calendar" : "freestyle", "camera_fab", null, null);
          }

          if(StorageUtils.checkHasEnoughStorageForCutMedia())
          {
            dispatchTakeVideoIntent();
          }
        }
      }
    });

    mProgressContainer = findViewById(R.id.main_sync_progress_container);
    mProgressBar = (ProgressBar) findViewById(R.id.main_sync_progress_bar);

    mNoContentContainer = findViewById(R.id.main_no_content_container);
  }

  /**
   * Shows only the custom view, the timeline spinner, in the action bar. toggleCompilationButtons
   * switches to up-button and title mode, then calls this again to restore the spinner.
   */
  ActionBar initActionBar()
  {
    ActionBar ab = getSupportActionBar();
    ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    ab.setCustomView(mNavSpinner);
    return ab;
  }

  /**
   * Returns the timeline at the spinner's position. It returns null when nothing is selected or
   * the adapter is empty, and reports that state to Crashlytics as InvalidSpinnerStateException
   * instead of throwing.
   */
  private Timeline getCurrentTimeline()
  {
    Timeline timeline = null;

    if(mNavSpinner.getSelectedItemPosition() == -1 || mNavAdapter.getCount() == 0)
    {
      Crashlytics.logException(new InvalidSpinnerStateException());
    }
    else
    {
      timeline = mNavAdapter.getItem(mNavSpinner.getSelectedItemPosition());
    }

    return timeline;
  }

  /**
   * Opens the timelines screen with the current timeline, possibly null, as ARG_TIMELINE. Its
   * RESULT_OK comes back under ACTION_TIMELINE and reloads the list.
   */
  private void dispatchManageTimelinesIntent()
  {
    Intent intent = new Intent(this, TimelinesActivity.class);
    intent.putExtra("ARG_TIMELINE", getCurrentTimeline());
    startActivityForResult(intent, ACTION_TIMELINE);
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
  }

  /**
   * Only sets the static skip flag on SyncLocalStorage; the view argument is ignored.
   */
  public void onCancelClicked(View view)
  {
    SyncLocalStorage.isShouldSkip = true;
  }

  /**
   * Does nothing unless the panel is open. Tapping the general tooltip swaps it for the
   * compilation tooltip, and tapping the compilation tooltip hides it. Either tap records that the
   * tooltip was seen.
   */
  public void onToolTipClick(View v)
  {
    if(isCompilationsButtonsVisible())
    {
      switch(v.getId())
      {
        case R.id.tooltip:
          animateToolTip(mToolTipComp, R.anim.fade_in, View.VISIBLE);
          animateToolTip(mToolTipView, R.anim.fade_out, View.GONE);
          break;
        case R.id.tooltip_comp:
          animateToolTip(mToolTipComp, R.anim.fade_out, View.GONE);
          break;
      }
      AppPreferences.getInstance(this).applyPreference("saw_comp_tooltip", true);
    }
  }

  /**
   * The view takes clicks only while it is visible, so a hidden tooltip can't be tapped.
   */
  public void animateToolTip(View view, int animRes, int vis)
  {
    Animation anim = AnimationUtils.loadAnimation(this, animRes);
    view.startAnimation(anim);
    view.setVisibility(vis);
    view.setClickable(vis == View.VISIBLE);
  }

  /**
   * Closes the panel first, then acts by button. Freestyle compiles on the shown fragment; custom
   * sets makingAComp and starts the calendar fragment's action mode. Month and year compile a
   * range ending today if storage allows. Fragment work is posted so it runs after the panel has
   * closed. The freestyle cast relies on toggleCompilationButtons showing that button only over a
   * FreestyleFragment.
   */
  public void onCompilationsButtonClick(View v)
  {
    toggleCompilationButtons(false, true);
    int start, end;
    // cal starts at the current time, and end is taken before cal is moved back. For a month, end
    // is today's day value, then cal moves back 31 days and start is that earlier day; a year
    // moves back 366 days.
    Calendar cal = new GregorianCalendar();
    switch(v.getId())
    {
      case R.id.freestyle_compilation_button:
        invalidateOptionsMenu();

        TouchlabLog.sendAnalytics(getApplicationContext(), "comp", "freestyle", Build.MODEL, null);
        TouchlabLog.ua(MainActivity.class, "onCompilationsButtonClick - freestyle");
        mHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            FreestyleFragment f = (FreestyleFragment) getFragmentManager().findFragmentByTag(MainActivity.TAG);
            if(f != null)
            {
              f.compile();
            }
          }
        });
        break;
      case R.id.custom_button:
        makingAComp = true;
        invalidateOptionsMenu();

        TouchlabLog.sendAnalytics(getApplicationContext(), "comp", "custom", Build.MODEL, null);
        TouchlabLog.ua(MainActivity.class, "onCompilationsButtonClick - custom");
        mHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            CalendarFragment f = (CalendarFragment) getFragmentManager().findFragmentByTag(MainActivity.TAG);
            if(f != null)
            {
              f.startActionMode();
            }
          }
        });
        break;
      case R.id.month_button:
        TouchlabLog.sendAnalytics(getApplicationContext(), "comp", "month", Build.MODEL, null);
        TouchlabLog.ua(MainActivity.class, "onCompilationsButtonClick - month");
        end = DayHelper.calToInt(cal);
        cal.add(Calendar.DAY_OF_YEAR, -31);
        start = DayHelper.calToInt(cal);
        // findDaysInTimeline supplies the days in the range so the storage check can size the
        // mash; the compilation is queued only if the check passes.
        if(StorageUtils.checkHasEnoughStorageForMashing(getCurrentTimeline(), AbstractFSTask.findDaysInTimeline(this, getCurrentTimeline(), start, end)))
        {
          submitCompilationCommand(this, getCurrentTimeline(), start, end, FlurryHelper.CompilationType.Month);
        }
        break;
      case R.id.year_button:
        TouchlabLog.sendAnalytics(getApplicationContext(), "comp", "year", Build.MODEL, null);
        TouchlabLog.ua(MainActivity.class, "onCompilationsButtonClick - year");
        end = DayHelper.calToInt(cal);
        cal.add(Calendar.DAY_OF_YEAR, -366);
        start = DayHelper.calToInt(cal);
        if(StorageUtils.checkHasEnoughStorageForMashing(getCurrentTimeline(), AbstractFSTask.findDaysInTimeline(this, getCurrentTimeline(), start, end)))
        {
          submitCompilationCommand(this, getCurrentTimeline(), start, end, FlurryHelper.CompilationType.Year);
        }
        break;
    }

    // Any button press marks the compilation tooltip as seen, with the same preference key that
    // onToolTipClick sets.
    AppPreferences.getInstance(this).applyPreference("saw_comp_tooltip", true);
  }

  /**
   * Queues a CalendarCompilationTask on the clipper queue, then shows a Crouton naming the date
   * range. The CalendarCompilationTask event handler below cancels Croutons before reporting the
   * result.
   */
  public void submitCompilationCommand(Context context, Timeline timeline, int startDay, int endDay, FlurryHelper.CompilationType which)
  {
    AbstractClipMakerTask.loadClipperQueue(this).execute(new CalendarCompilationTask(this, timeline, startDay, endDay, which));

    String s = getString(R.string.mashing_your_seconds_from,
      DayHelper.getFormattedDateString(DayHelper.fromInt(startDay)), DayHelper.getFormattedDateString(DayHelper.fromInt(endDay)));

    Crouton.makeText(this, s, Constants.CROUTON_STYLE).show();
  }

  /**
   * The panel's visibility is the only record of whether it is open; saved state, the menu and the
   * back key all read it here.
   */
  private boolean isCompilationsButtonsVisible()
  {
    return mCompilationButtons.getVisibility() == View.VISIBLE;
  }

  /**
   * Showing picks the freestyle button or the calendar group from the type of the fragment under
   * TAG. It switches the action bar to up-button and title, which drops the spinner, and fades in
   * the overlay. Until the tooltip is marked seen, it also shows the general tooltip. Hiding
   * reverses this, restores the spinner through initActionBar and fades out whichever tooltips are
   * showing. Both paths end by rebuilding the menu.
   */
  private void toggleCompilationButtons(boolean show, boolean animate)
  {
    if(show)
    {
      boolean isFreestyle = getFragmentManager().findFragmentByTag(TAG) instanceof FreestyleFragment;

      if(isFreestyle)
      {
        mCompilationButtons.findViewById(R.id.freestyle_compilation_button).setVisibility(View.VISIBLE);
        mCompilationButtons.findViewById(R.id.calendar_compilation_buttons).setVisibility(View.GONE);
      }
      else
      {
        mCompilationButtons.findViewById(R.id.freestyle_compilation_button).setVisibility(View.GONE);
        mCompilationButtons.findViewById(R.id.calendar_compilation_buttons).setVisibility(View.VISIBLE);
      }

      mCompilationButtons.setVisibility(View.VISIBLE);
      if(animate)
      {
        mCompilationButtons.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bot));
      }

      getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

      Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      // fillAfter keeps the overlay at the animation's end state once the animation finishes.
      fadeIn.setFillAfter(true);

      mOverlayView.startAnimation(fadeIn);
      mOverlayView.setVisibility(View.VISIBLE);
      mOverlayView.setClickable(true);

      if(!AppPreferences.getInstance(this).hasSeenCompTooltip())
      {
        mToolTipView.setText(isFreestyle ? R.string.compilations_tooltip_freestyle : R.string.compilations_tooltip);
        mToolTipComp.setVisibility(View.GONE);
        mToolTipView.setVisibility(View.VISIBLE);
        mToolTipView.startAnimation(fadeIn);
        mToolTipView.setClickable(true);
      }
    }
    else
    {
      Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
      fadeOut.setFillAfter(true);

      mOverlayView.startAnimation(fadeOut);
      mOverlayView.setVisibility(View.GONE);
      mOverlayView.setClickable(false);

      if(mToolTipView.getVisibility() == View.VISIBLE)
      {
        mToolTipView.startAnimation(fadeOut);
        mToolTipView.setVisibility(View.GONE);
        mToolTipView.setClickable(false);
      }

      if(mToolTipComp.getVisibility() == View.VISIBLE)
      {
        mToolTipComp.startAnimation(fadeOut);
        mToolTipComp.setVisibility(View.GONE);
        mToolTipComp.setClickable(false);
      }

      if(animate)
      {
        mCompilationButtons.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bot));
      }
      mCompilationButtons.setVisibility(View.GONE);

      initActionBar();
    }

    invalidateOptionsMenu();
  }

  /**
   * Spinner position to reapply on the next load, set from saved state or by
   * clearAndRestartLoader. Nothing here resets it to the sentinel, so later loads apply it again.
   */
  private int restoredNavSelection = UNINITIALIZED_INT;

  /**
   * Creates a TimelineLoader for this activity and feeds its result into the adapter and spinner.
   */
  private LoaderManager.LoaderCallbacks<List<Timeline>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Timeline>>()
  {
    @Override
    public Loader<List<Timeline>> onCreateLoader(int id, Bundle args)
    {
      return new TimelineLoader(MainActivity.this, false);
    }

    // Selection order on each load: the restored position is set silently, then the spinner moves
    // to the row titled with the last opened timeline name. During a sync, the previous timeline's
    // row is silently reapplied instead, and finally changeTimeline shows the result. For example,
    // with titles [A, B, C], B showing and last name C, newNavItem is 1 and itemToSelect is 2;
    // with mIsKeepSameTimelineOnReload set, the spinner ends on 1.
    @Override
    public void onLoadFinished(Loader<List<Timeline>> listLoader, List<Timeline> data)
    {
      Timeline timeline = getCurrentTimeline();
      int newNavItem = 0;

      // A null or empty list keeps the adapter's old items and only shows an alert.
      if(data == null || data.isEmpty())
      {
        Crouton.makeText(MainActivity.this, R.string.unable_to_load_timeline, Style.ALERT).show();
      }
      else
      {
        mNavAdapter.setItems(data);
      }

      // Finds where the previously selected timeline sits in the new list by comparing titles; no
      // match leaves newNavItem at 0.
      if(timeline != null && data != null)
      {
        for(int i = 0; i < data.size(); ++i)
        {
          if(data.get(i).getTitle().equals(timeline.getTitle()))
          {
            newNavItem = i;
            break;
          }
        }
      }

      if(restoredNavSelection != UNINITIALIZED_INT)
      {
        silentSetSpinner(restoredNavSelection);
      }

      // select last opened timeline; a spinner that just got its first items has no selection
      // yet (-1) and takes the first row, so changeTimeline below sees a row (the manage row
      // alone makes it create the default timeline).
      int itemToSelect = Math.max(0, mNavSpinner.getSelectedItemPosition());
      String timelineName = AppPreferences.getInstance(MainActivity.this).getLastTimelineName();
      if(timelineName != null && data != null)
      {
        for(int i = 0; i < data.size(); ++i)
        {
          if(data.get(i).getTitle().equals(timelineName))
          {
            itemToSelect = i;
            break;
          }
        }
      }
      // setSelection goes through the normal listener, so when the row changes, onItemSelected may
      // also run changeTimeline for it.
      mNavSpinner.setSelection(itemToSelect);

      if(mIsKeepSameTimelineOnReload)
      {
        if(timeline != null)
        {
          silentSetSpinner(newNavItem);
        }
      }

      changeTimeline();
    }

    // Drops the adapter's rows when the loader's data is released.
    @Override
    public void onLoaderReset(Loader<List<Timeline>> listLoader)
    {
      mNavAdapter.clear();
    }
  };

  private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
  {
    // The last adapter row is not treated as a timeline here. Any other row shows its timeline,
    // updates the adapter's selection and queues a record of the access time.
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
      if(position < mNavAdapter.getCount() - 1)
      {
        Timeline timeline = mNavAdapter.getItem(position);
        changeTimeline();
        mNavAdapter.onNavigationItemSelected(position);
        TaskQueue.loadQueueDefault(MainActivity.this).
          execute(new TimelineLastAccessedTask(timeline, System.currentTimeMillis()));
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
  };

  /**
   * Shows the selected timeline. A timeline without a directory path queues
   * CreateDefaultTimelineTask, whose event handler restarts the loader. Otherwise the timeline's
   * name is saved as last opened, and the fragment under TAG is replaced unless it already shows
   * an equal timeline. mIsShouldResetCurrentFragment forces the replacement once.
   */
  private void changeTimeline()
  {
    int position = mNavSpinner.getSelectedItemPosition();
    if(position >= 0 && position < mNavAdapter.getCount())
    {
      Timeline timeline = mNavAdapter.getItem(position);

      if(timeline.getDirectoryPath() == null)
      {
        TouchlabLog.d(getClass(), "Timeline doesn't have drive id: " + timeline.getDisplayTitle());
        TouchlabLog.d(getClass(), "Timeline count: " + mNavAdapter.getCount());
        Crashlytics.logException(new Throwable("Didn't have any timelines, creating default"));
        TaskQueue.loadQueueDefault(this).execute(new CreateDefaultTimelineTask());
      }
      else
      {
        AppPreferences.getInstance(this).setLastTimelineName(timeline.getTitle());

        Fragment f = getFragmentManager().findFragmentByTag(TAG);
        if(mIsShouldResetCurrentFragment)
        {
          f = null;
          mIsShouldResetCurrentFragment = false;
        }

        if(f != null && ((TimelineFragment) f).getTimeline().equals(timeline))
        {
          TouchlabLog.d(getClass(), "Already showing a fragment with that timeline");
        }
        else
        {
          if(f instanceof FreestyleFragment)
          {
            ((FreestyleFragment) f).setTimeline(timeline);
          }

          if(f instanceof CalendarFragment)
          {
            ((CalendarFragment) f).setTimeline(timeline);
          }

          f = timeline.getType() == Timeline.Type.Freestyle ? FreestyleFragment.newInstance(timeline) : CalendarFragment.newInstance(timeline);

          try
          {
            // commitAllowingStateLoss lets the swap go through even when called from loader or
            // event callbacks after state was saved. Failures are logged, not rethrown.
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, f, TAG).commitAllowingStateLoss();
          }
          catch(Exception e)
          {
            TouchlabLog.e(MainActivity.class, e);
          }
        }
      }
    }
  }

  /**
   * In portrait the rotate dialog is shown, and recording waits for onRotate; in landscape the
   * camera intent starts at once. If no app can record video, an alert is shown instead.
   */
  private void dispatchTakeVideoIntent()
  {
    try
    {
      android.content.res.Configuration config = getResources().getConfiguration();
      if(config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
      {
        try
        {
          FragmentTransaction ft = getFragmentManager().beginTransaction();
          RotatePhoneDialogFragment f = new RotatePhoneDialogFragment();
          f.show(ft, "rotate");
        }
        catch(Exception e)
        {
          Crashlytics.logException(e);
        }
      }
      else
      {
        launchTakeVideoIntent();
      }
    }
    catch(ActivityNotFoundException e)
    {
      Crouton.makeText(MainActivity.this, R.string.no_video_activity, Style.ALERT).show();
    }
  }

  /**
   * The result returns under ACTION_TAKE_VIDEO and is posted as a ClipVideoEvent in
   * onActivityResult.
   */
  private void launchTakeVideoIntent()
  {
    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    startActivityForResult(takeVideoIntent, MainActivity.ACTION_TAKE_VIDEO);
  }

  @Override
  public void onRotate()
  {
    try
    {
      launchTakeVideoIntent();
    }
    catch(ActivityNotFoundException e)
    {
      Crouton.makeText(MainActivity.this, R.string.no_video_activity, Style.ALERT).show();
    }
  }

  /**
   * Delivered when the default timeline task reports back; reloading makes the new timeline appear
   * in the spinner.
   */
  public void onEventMainThread(CreateDefaultTimelineTask event)
  {
    getSupportLoaderManager().restartLoader(LOADER_TIMELINE, null, loaderCallbacks);
  }

  /**
   * Changes the selection with the listener detached and reattaches it in a posted runnable. This
   * keeps the change from running onItemSelected's timeline switch and access record, so the
   * adapter is told of the new position directly instead.
   */
  public void silentSetSpinner(int sel)
  {
    mNavSpinner.setOnItemSelectedListener(null);
    mNavSpinner.setSelection(sel);
    mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        mNavSpinner.setOnItemSelectedListener(itemSelectedListener);
        mNavAdapter.onNavigationItemSelected(sel);
      }
    });
  }

  /**
   * Replaces any showing Crouton with the drive error message.
   */
  public void onEventMainThread(AbstractDriveTaskOld.UnknownDriveErrorEvent event)
  {
    Crouton.cancelAllCroutons();
    Crouton.makeText(MainActivity.this, R.string.unknown_drive_error, Constants.CROUTON_STYLE).show();
  }

  /**
   * Banner and storage dialogs are skipped while isStopped() reports true.
   */
  public void onEventMainThread(BannerLoadedEvent event)
  {
    if(!isStopped())
    {
      showBannerDialog(event.response);
    }
  }

  public void onEventMainThread(NotEnoughStorageEvent event)
  {
    if(!isStopped())
    {
      NotEnoughStorageDialogFragment.displayDialog(this, event);
    }
  }

  /**
   * A high-resolution decoding failure opens the decoding settings dialog.
   */
  public void onEventMainThread(HighResFailureEvent event)
  {
    DecodingSettingsDialog.showMe(this, getFragmentManager());
  }

  /**
   * A sync that has just started has no percentage yet, so the bar is indeterminate.
   */
  public void onEventMainThread(SyncStartedEvent event)
  {
    mProgressContainer.setVisibility(View.VISIBLE);
    mProgressBar.setIndeterminate(true);
  }

  /**
   * Each progress step shows its percentage and reloads the timeline list. The keep-same flag is
   * set so the reload doesn't move the spinner off the current timeline.
   */
  public void onEventMainThread(SyncStatusChangedEvent event)
  {
    mIsKeepSameTimelineOnReload = true;
    mProgressContainer.setVisibility(View.VISIBLE);
    mProgressBar.setIndeterminate(false);
    mProgressBar.setProgress(event.progress);
    getSupportLoaderManager().restartLoader(LOADER_TIMELINE, null, loaderCallbacks);
  }

  public void onEventMainThread(SyncFinishedEvent event)
  {
    mProgressContainer.setVisibility(View.GONE);
    onSyncFinished();
  }

  /**
   * Reloads the list, then shows a notice: two seconds for success when online, five seconds for a
   * warning when offline. It then clears the keep-same flag and rebuilds the current fragment at
   * once through the reset flag, before the reload finishes.
   */
  private void onSyncFinished()
  {
    getSupportLoaderManager().restartLoader(LOADER_TIMELINE, null, loaderCallbacks);

    boolean isLongNotification = false;
    boolean isConnectedToInternet = NetUtils.isOnline(this);
    if(isConnectedToInternet)
    {
      mHunController.setState(HUNController.State.Good);
      mHunController.setText(getString(R.string.sync_result_good));
    }
    else
    {
      mHunController.setState(HUNController.State.Warning);
      mHunController.setText(getString(R.string.sync_result_warning));
      isLongNotification = true;
    }
    mHunController.setVisibility(View.VISIBLE);
    mHunController.setAutoHide(true);
    mHunController.showFor(this, isLongNotification ? 5000 : 2000);

    mIsShouldResetCurrentFragment = true;
    mIsKeepSameTimelineOnReload = false;
    changeTimeline();
  }

  public void onEventMainThread(FreestyleCompilationTask task)
  {
    switch(task.status)
    {
      // Only SUCCESS gets a message; other statuses show nothing here.
      case FreestyleCompilationTask.SUCCESS:
        Toast.makeText(this, R.string.compilation_completed, Toast.LENGTH_SHORT).show();
        break;
    }
  }

  /**
   * Clears the range Crouton shown by submitCompilationCommand before reporting; only SUCCESS
   * shows a toast.
   */
  public void onEventMainThread(CalendarCompilationTask task)
  {
    Crouton.cancelAllCroutons();
    switch(task.status)
    {
      case CalendarCompilationTask.SUCCESS:
        Toast.makeText(this, R.string.compilation_completed, Toast.LENGTH_SHORT).show();
        break;
    }
  }

  /**
   * A null banner is only logged. Otherwise the banner dialog is added, unless a fragment with its
   * tag already exists.
   */
  private void showBannerDialog(LoadBannerTask.BannerResponse response)
  {
    if(response.banner == null)
    {
      OseLogger.logMessage("BannerLoader", "empty banner link");
    }
    else
    {
      BannerDialogFragment fragment = (BannerDialogFragment) getFragmentManager().findFragmentByTag(BannerDialogFragment.TAG);
      if(fragment == null)
      {
        TouchlabLog.d(getClass(), "Showing banner");
        fragment = BannerDialogFragment.createFragment(response);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(fragment, BannerDialogFragment.TAG);
        ft.commit();
      }
    }
  }

  /**
   * The floating capture button; onCreateOptionsMenu sets its visibility, and getFab exposes it.
   */
  private FloatingActionButton capture;

  public FloatingActionButton getFab()
  {
    return capture;
  }

  /**
   * Marker exception logged to Crashlytics when the spinner has no usable position.
   */
  private class InvalidSpinnerStateException extends Exception
  {
  }

  /**
   * Contract for fragments shown under TAG. onCreateOptionsMenu, onBackPressed and changeTimeline
   * all cast the tagged fragment to it.
   */
  public interface TimelineFragment
  {
    public boolean isManaging();

    public void stopManaging();

    public Timeline getTimeline();
  }
}
