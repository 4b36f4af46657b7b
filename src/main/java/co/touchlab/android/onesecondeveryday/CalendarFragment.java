/*
 * Shows a timeline's days in a grid where the user can open a day, mark a start and end day to
 * compile that range, or long-press into a managing mode that deletes clips. Day data arrives
 * asynchronously: refreshDays throttles requests and queues a LoadCalendarDaysTask, and its
 * completion comes back through the event bus to onEventMainThread, which fills the adapter and
 * restores the scroll position. Clip, quick-video, delete and compilation tasks also report
 * through the event bus, which the fragment joins in onCreate and leaves in onDestroy. The range
 * selection lives in the adapter; taps during the selection action mode are posted to
 * mActionModeHandler, which orders start and end and invalidates the action mode so its title and
 * buttons refresh. Selection, action mode, managing flag and scroll position are kept in the saved
 * instance state.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import android.support.v4.app.ActivityOptionsCompat;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.events.ClipVideoEvent;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.tasks.DayClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.DeleteClipTask;
import co.touchlab.android.onesecondeveryday.tasks.LoadCalendarDaysTask;
import co.touchlab.android.onesecondeveryday.tasks.SaveQuickVideoTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.CalendarCompilationTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.ui.CalendarAdapter;
import co.touchlab.android.onesecondeveryday.ui.dialogs.DecodingSettingsDialog;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;
import co.touchlab.android.onesecondeveryday.util.StorageUtils;
import co.touchlab.android.onesecondeveryday.util.UIUtils;
import co.touchlab.android.onesecondeveryday.video.PlayerActivity;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.TaskQueue;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lucasr.smoothie.AsyncGridView;

/**
 * Fragment holding a grid with the days of a timeline.
 */
public class CalendarFragment extends Fragment
        implements AbsListView.MultiChoiceModeListener,
                   AdapterView.OnItemClickListener,
                   AdapterView.OnItemLongClickListener,
                   MainActivity.TimelineFragment {

    /**
     * Saved-state keys, written in onSaveInstanceState and read back in onActivityCreated and
     * restoreCabSelection.
     */
    private static final String STATE_POSITION = "position";
    private static final String STATE_SELECT_ACTION_MODE = "action_mode_select";
    private static final String STATE_SELECTION_START = "selectionStart";
    private static final String STATE_SELECTION_END = "selectionEnd";
    private static final String STATE_MANAGING = "managing";

    /** Loader id **/
    private static final int LOADER_ID = 0;

    /** Delay duration when refreshing the timeline. */
    public static final int THROTTLE_DELAY = 2000;
    /**
     * Argument key for the serializable Timeline; newInstance writes it and onCreate throws if it
     * is missing.
     */
    public static final String ARG_TIMELINE = "timeline";
    /**
     * Request code for the clipper activity; onActivityResult reloads the days only when this code
     * returns RESULT_OK.
     */
    public static final int ACTION_CLIPPER_ACTIVITY = 0;

    /** Menu for the selection CAB menu. */
    private static final int MENU_CLEAR = 0;

    private CalendarAdapter adapter;
    private AsyncGridView mGridView;
    /**
     * Integer.MIN_VALUE means no saved scroll position, in which case a finished day load scrolls
     * to the last item instead.
     */
    private int mGridScrollPosition = Integer.MIN_VALUE;
    private ActionMode mSelectActionMode;

    /**
     * Time in milliseconds of the last real load; refreshDays compares it against a 4000 ms
     * window. Starting at 0 makes the first refresh run at once.
     */
    private long lastRefresh = 0;
    private Handler handler;
    /**
     * Posted by refreshDays when a load is throttled, and removed in onDestroy so it cannot fire
     * after the adapter is cleaned up.
     */
    private Runnable delayedRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            CalendarFragment.this.refreshDays();
        }
    };

    private static final int MSG_SELECTED = 0;

    private TextView mCabTitleView;
    private Button mCabClearButton;
    private AppCompatImageButton mCabCheckButton;

    /**
     * Receives MSG_SELECTED from onItemClick and onItemCheckedStateChanged with the grid position
     * in arg1, so the selection update and the action mode invalidation run as a later message
     * rather than inside the click callback.
     */
    private Handler mActionModeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SELECTED:
                int newlySelected = msg.arg1;
                updateCabSelection(newlySelected);
                if (mSelectActionMode != null) {
                    mSelectActionMode.invalidate();
                }
                break;
            default:
                break;
            }
        }
    };
    public static final Set<Integer> MONTH_SET = new HashSet<Integer>();

    private Timeline timeline;


    /**
     * Puts the timeline in the arguments bundle so it is available again when the system recreates
     * the fragment.
     */
    public static CalendarFragment newInstance(Timeline timeline){
        CalendarFragment calendarFragment = new CalendarFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_TIMELINE, timeline);
        calendarFragment.setArguments(bundle);
        return calendarFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timeline = (Timeline) getArguments().getSerializable(ARG_TIMELINE);
        if(timeline == null){
            throw new IllegalArgumentException("Timeline is required for Calendar Fragment");
        }

        TouchlabLog.w(CalendarFragment.class, "Timeline: " + timeline.getDisplayTitle());

        // Banners are checked only on a fresh creation, not when the fragment is rebuilt from
        // saved state.
        if(savedInstanceState ==null) {
            showBannersIfNecessary();
        }

        // Subscribing before refreshDays queues the load means the LoadCalendarDaysTask result
        // event has a receiver.
        EventBusExt.getDefault().register(this);
        adapter = new CalendarAdapter(getActivity(), timeline, null);
        handler = new Handler();
        refreshDays();
    }


    //Show the banner screens if not already seen
    public void showBannersIfNecessary(){
        // Check if more banners to show
        AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
        // A banner is fetched only while banners are enabled and the daily index is 2 or lower;
        // the task gets that index and the id of the last banner seen.
        if(appPreferences.getIsShowBanner()) {
            int index = appPreferences.getDailyBannerIndex();
            if(index<=2) {
                TouchlabLog.d(getClass(), "Fetching banner");
                TaskQueue loadPhotoQueue = TaskQueue.loadQueueDefault(getActivity());
                LoadBannerTask loadBannerTask = new LoadBannerTask(index, appPreferences.getLastBannerSeenId());
                loadPhotoQueue.execute(loadBannerTask);
            }
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Makes the activity rebuild its options menu now that this fragment is attached.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Asks the clipper queue for its DayClipMakerTasks and applies each task's Day to the
        // adapter, so days with clip work still queued are shown in their current state after
        // returning to the screen.
        if(adapter!=null){
            ClipTaskQuery clipTaskQuery = new ClipTaskQuery();
            AbstractClipMakerTask.loadClipperQueue(getActivity()).query(clipTaskQuery);

            for (Day dmyDate : clipTaskQuery.list)
            {
                adapter.applyData(dmyDate);
            }
        }
    }

    /**
     * Only swaps the field; no reload is started. A later LoadCalendarDaysTask for the previous
     * Timeline object then fails the identity check in onEventMainThread and triggers a new load.
     */
    public void setTimeline(Timeline timeline){
        this.timeline = timeline;
    }

    @Override
    public void onDestroy() {
        // Stops events and the pending throttled refresh before the adapter is cleaned up, so
        // neither reaches a cleaned-up adapter.
        EventBusExt.getDefault().unregister(this);
        handler.removeCallbacks(delayedRefreshRunnable);
        adapter.cleanup();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar, null);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews needs getView(), which exists only after onCreateView, and the adapter must be
        // on the grid before selection and action mode are restored.
        initViews();

        if (savedInstanceState != null) {
            restoreCabSelection(savedInstanceState);
            // The action mode restarts after the selection is restored, so onCreateActionMode sets
            // the clear and check buttons from the restored start and end.
            if (savedInstanceState.getBoolean(STATE_SELECT_ACTION_MODE)) {
                startActionMode();
            }

            if(savedInstanceState.getBoolean(STATE_MANAGING, false)){
                adapter.startManaging();
                refreshActionBar();
            }

            // The grid may still be empty here, so the same position is also applied when the day
            // load finishes.
            mGridScrollPosition = savedInstanceState.getInt(STATE_POSITION, Integer.MIN_VALUE);
            if (mGridScrollPosition != Integer.MIN_VALUE) {
                mGridView.setSelection(mGridScrollPosition);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Negative start or end means nothing is selected, so the key is left out and
        // restoreCabSelection falls back to -1.
        int selectionStart = adapter.getStartSelection();
        if (selectionStart >= 0) {
            outState.putInt(STATE_SELECTION_START, selectionStart);
        }
        int selectionEnd = adapter.getEndSelection();
        if (selectionEnd >= 0) {
            outState.putInt(STATE_SELECTION_END, selectionEnd);
        }
        if (mSelectActionMode != null) {
            outState.putBoolean(STATE_SELECT_ACTION_MODE, true);
        }
        if(adapter.isManaging()){
            outState.putBoolean(STATE_MANAGING, true);
        }
        // Saves the first visible position, which onActivityCreated and the load handler pass back
        // to setSelection.
        if (mGridView != null) {
            // Save scroll position
            outState.putInt(STATE_POSITION, mGridView.getFirstVisiblePosition());
        }
    }

    /**
     * Initialize views.
     */
    private void initViews() {
        mGridView = (AsyncGridView) getView().findViewById(android.R.id.list);
        // The selection action mode is started explicitly through startActionMode, while long
        // clicks go to onItemLongClick and enter managing mode.
        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mGridView.setMultiChoiceModeListener(this);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setAdapter(adapter);
        initDoneDiscardViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View v,
                            int position,
                            long id) {
        // A cell whose dayLoaded is null has no day data and ignores clicks.
        Day dmy = adapter.getItem(position).dayLoaded;
        if (dmy != null) {
            // Managing mode takes priority, then the selection action mode; only when neither is
            // active does a tap open the day.
            if(adapter.isManaging()){
                if(dmy.hasClip)
                {
                    // Deletion is refused while sync runs. The static sIsDeleteAvailable flag
                    // blocks a second dialog until the first is dismissed, whichever button closed
                    // it.
                    if(!SyncService.isSyncRunning())
                    {
                        if(sIsDeleteAvailable)
                        {
                            sIsDeleteAvailable = false;
                            final DeleteDialogFragment df = DeleteDialogFragment.newInstance(position);
                            df.setTargetFragment(this, 0);
                            df.show(getFragmentManager(), "dialog");

                        }
                    }
                    else
                    {
                        UIUtils.showImpossibleDueSync(getActivity());
                    }
                }
                else
                {
                    // Tapping a day without a clip while managing leaves managing mode.
                    adapter.stopManaging();
                    refreshActionBar();
                }
            }
            else if (mSelectActionMode != null) {
                // Range selection is handled by mActionModeHandler with the position as arg1.
                Message msg = Message.obtain(mActionModeHandler, MSG_SELECTED, position, 0);
                msg.sendToTarget();
            }
            else {
                // The day screen scales up from the bounds of the tapped cell.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                DayActivity.startMe(getActivity(), dmy, timeline, options);
            }
        }
    }

    @Override
    public boolean isManaging(){
        // Checks the adapter for null because the activity may ask through this interface before
        // onCreate has built it.
        return adapter != null && adapter.isManaging();
    }

    @Override
    public void stopManaging(){
        adapter.stopManaging();
        refreshActionBar();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        Message msg = Message.obtain(mActionModeHandler, MSG_SELECTED, position, 0);
        msg.sendToTarget();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The clear button empties the adapter selection and invalidates the mode, which runs
        // onPrepareActionMode to reset the title and hide both buttons.
        mSelectActionMode = mode;
        View custom = getCabTitleView();
        mCabClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.clearSelected();
                mSelectActionMode.invalidate();
            }
        });

        mSelectActionMode.setCustomView(custom);
        updateCabTitle();
        // On a restore the selection may already exist, so the buttons follow the adapter: clear
        // needs a start, check needs both start and end.
        mCabClearButton.setVisibility(adapter.hasStartSelection() ? View.VISIBLE : View.GONE);
        mCabCheckButton.setVisibility(adapter.hasStartSelection() && adapter.hasEndSelection() ? View.VISIBLE : View.GONE);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mSelectActionMode = mode;
        updateCabTitle();

        boolean hasStart = adapter.hasStartSelection();
        boolean hasEnd = adapter.hasEndSelection();
        mCabClearButton.setVisibility(hasStart ? View.VISIBLE : View.GONE);
        mCabCheckButton.setVisibility(hasStart && hasEnd ? View.VISIBLE : View.GONE);
        // The returned flag reports whether the mode was updated and is true only once a start day
        // exists; the title and buttons are set either way.
        return hasStart;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The mode has no menu items; its actions are the custom view's clear and check buttons.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ending the mode drops the selection and resets MainActivity's makingAComp flag, then
        // rebuilds the activity's menu.
        adapter.clearSelected();
        mSelectActionMode = null;
        MainActivity activity = (MainActivity)getActivity();
        if(activity!=null) {
            activity.makingAComp = false;
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Start the action mode.
     */
    public void startActionMode() {
        // Keeps the mode so taps are routed to the range selection.
        mSelectActionMode = mGridView.startActionMode(this);
    }

    /**
     * Submits a compilation for the selected range, then finishes the action mode.
     */
    private void endActionMode() {
        // Without an end day nothing is submitted, but the mode still finishes. Start and end
        // become day ids from the adapter's items, and the compilation is submitted only if
        // storage suffices for the days found in that range.
        if (adapter.hasEndSelection()) {
            int start = adapter.getItem(adapter.getStartSelection()).getId();
            int end = adapter.getItem(adapter.getEndSelection()).getId();
            List<Day> days = AbstractFSTask.findDaysInTimeline(getActivity(), timeline, start, end);
            if(StorageUtils.checkHasEnoughStorageForMashing(timeline, days)){
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.submitCompilationCommand(getActivity(), timeline, start, end, FlurryHelper.CompilationType.Custom);

            }
        }
        // Finishing the mode runs onDestroyActionMode, which clears the selection.
        if (mSelectActionMode != null) {
            mSelectActionMode.finish();
        }
    }

    /**
     * Orders the range by position. No start yet: a tap at 5 becomes the start. Start 5, tap 9:
     * setSelection(5, 9). Start 5, tap 2: setSelection(2, 5). Tapping 5 again takes the else
     * branch and gives setSelection(5, 5).
     */
    private void updateCabSelection(int newlySelected) {
        int selectionStart = adapter.getStartSelection();
        if (selectionStart < 0) {
            adapter.setStartSelection(newlySelected);
            // Only the start-only path refreshes the grid explicitly here.
            adapter.notifyDataSetChanged();
        } else if (selectionStart < newlySelected) {
            adapter.setSelection(selectionStart, newlySelected);
        } else {
            adapter.setSelection(newlySelected, selectionStart);
        }
    }

    /**
     * Update the action mode title.
     */
    private void updateCabTitle() {
        if (mCabTitleView != null) {
            // With an end day and a non-empty adapter the title shows the selection string;
            // otherwise it prompts for the end date once a start exists, or for the start date.
            if (!adapter.isEmpty() && adapter.hasEndSelection()) {
                mCabTitleView.setText(adapter.getSelectionString());
            } else {
                boolean hasStartSelection =  adapter.hasStartSelection();
                int choose = hasStartSelection ? R.string.choose_your_end_date : R.string.choose_your_start_date;
                mCabTitleView.setText(choose);
            }
        }
    }

    /**
     * Returns the custom title view for the ActionMode used for day selection.
     *
     * @return The view to use.
     */
    private View getCabTitleView() {
        // A new title bar is inflated for each action mode, replacing the title, clear and check
        // fields; the check button submits the range through endActionMode.
        View titleBar = LayoutInflater.from(getActivity()).inflate(R.layout.cab_title, null);
        mCabTitleView = (TextView) titleBar.findViewById(R.id.title);
        mCabTitleView.setText(R.string.choose_your_start_date);
        mCabClearButton = (Button) titleBar.findViewById(R.id.clear);
        mCabCheckButton = (AppCompatImageButton) titleBar.findViewById(R.id.button);
        mCabCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endActionMode();
            }
        });

        return titleBar;
    }


    private void restoreCabSelection(Bundle savedInstanceState) {
        // A missing key yields -1, which leaves that end of the selection unset.
        int oldSelectionStart = savedInstanceState.getInt(STATE_SELECTION_START,
                -1);
        if (oldSelectionStart >= 0){
            adapter.setStartSelection(oldSelectionStart);

        }
        int oldSelectionEnd = savedInstanceState.getInt(STATE_SELECTION_END, -1);
        if (oldSelectionEnd >= 0){
            adapter.setEndSelection(oldSelectionEnd);

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        // A long press switches to managing mode, where a tap on a day with a clip offers
        // deletion; returning true consumes the press so no click follows.
        adapter.startManaging();
        refreshActionBar();

        return true;
    }

    private View mDoneDiscardView;

    /**
     * Bound to the done button of the managing action bar; it leaves managing mode and rebuilds
     * the bar.
     */
    private View.OnClickListener mDiscardListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TouchlabLog.ua(DayActivity.class, "Discard clicked");
            adapter.stopManaging();
            refreshActionBar();
        }
    };

    /**
     * While managing, the action bar shows the done view; otherwise MainActivity rebuilds its own
     * bar. The options menu is rebuilt in both cases.
     */
    public void refreshActionBar() {
        if(adapter.isManaging()){
            showDoneDiscardActions();
        }else{
            MainActivity mainActivity = (MainActivity)getActivity();
            mainActivity.initActionBar();
        }

        getActivity().invalidateOptionsMenu();
    }

    private void initDoneDiscardViews() {

        // The done view is inflated once per initViews from the action bar's themed context, so it
        // matches the bar's theme.
        AppCompatActivity               activity       = (AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar bar            = activity.getSupportActionBar();
        Context                 context        = bar.getThemedContext();
        LayoutInflater         inflater       = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDoneDiscardView = inflater.inflate(R.layout.ab_done_alone, null);
        mDoneDiscardView.findViewById(R.id.actionbar_done).setOnClickListener(mDiscardListner);
    }

    public void showDoneDiscardActions() {
        AppCompatActivity               activity       = (AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar bar            = activity.getSupportActionBar();

        // The mask covers custom, home and title, and only custom is set, so home and title are
        // hidden while the done view fills the bar.
        bar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        bar.setCustomView(mDoneDiscardView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

    }

    /**
     * Confirms a clip deletion for a grid position kept in its arguments; the positive button
     * calls deleteClip on the target fragment set in onItemClick.
     */
    public static class DeleteDialogFragment extends DialogFragment{

        private static final String ARG_POSTIION = "position";

        public static DeleteDialogFragment newInstance(int position){
            DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_POSTIION, position);
            deleteDialogFragment.setArguments(bundle);
            return deleteDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int position = getArguments().getInt(ARG_POSTIION);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.appcompat_dialog);
            alertDialog.setTitle(R.string.are_you_sure);
            alertDialog.setMessage(R.string.delete_clip_confirm);
            alertDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    TouchlabLog.ua(CalendarFragment.class, "dialog on positive");
                    // The target was set with setTargetFragment before show, so it is this
                    // CalendarFragment.
                    CalendarFragment calendarFragment = (CalendarFragment) getTargetFragment();
                    calendarFragment.deleteClip(position);
                }
            });

            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    TouchlabLog.ua(TimelinesActivity.class, "dialog on negative");
                    dialogInterface.dismiss();
                }
            });
            return alertDialog.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            super.onDismiss(dialog);
            // Runs for delete, cancel and back alike, re-enabling the delete dialog.
            sIsDeleteAvailable = true;

        }
    }

    /**
     * Static, so it is shared by every CalendarFragment instance; true means a delete dialog may
     * open.
     */
    private static boolean sIsDeleteAvailable = true;
    public void deleteClip(int position){
        // The clip count drops first, whether or not the cell has a local folder.
        timeline.setClipCount(timeline.getClipCount() - 1);
        DayShell currentShell = adapter.getItem(position);
        if(currentShell.localFolder != null)
        {
            // When the folder carries a folder_id property it is recorded with
            // DeletedFoldersStorage under the timeline's directory; then a DeleteClipTask is
            // queued on the clipper queue, and its completion event reloads the days.
            String folderID = FileCustomPropertiesManager.getProperty(currentShell.localFolder, "folder_id");
            if(folderID != null)
            {
                DeletedFoldersStorage.onLocalFolderRemove(getActivity(), timeline.directoryPath, folderID);
            }
            AbstractClipMakerTask.loadClipperQueue(getActivity()).execute(new DeleteClipTask(adapter.getItem(position).localFolder));
        }
    }

    private void refreshDays(){
        // Loads at once if more than 4000 ms passed since the last load; otherwise it reschedules
        // a single retry 2000 ms out. Example: load at t=10000, call at 12000 is delayed to 14000;
        // there 4000 is not more than 4000, so it retries at 16000 and loads.
        if(System.currentTimeMillis() - lastRefresh > 4000L){
            goRefresh();
        }else {
            handler.removeCallbacks(delayedRefreshRunnable);
            handler.postDelayed(delayedRefreshRunnable, THROTTLE_DELAY);
        }
    }

    private void goRefresh() {
        // Clears the image cache so reloaded thumbnails are fresh, and stamps lastRefresh before
        // queuing so calls arriving during the load are throttled.
        adapter.clearPicassoCache();
        lastRefresh = System.currentTimeMillis();
        TaskQueue.loadQueueDefault(getActivity()).execute(new LoadCalendarDaysTask(timeline));
    }

    /**
     * Collects the Day of every DayClipMakerTask in the queued tasks it is shown; other task types
     * are ignored.
     */
    private static class ClipTaskQuery implements BaseTaskQueue.QueueQuery
    {
        List<Day> list = new ArrayList<Day>();

        @Override
        public void query(BaseTaskQueue queue, Task task)
        {
            if(task instanceof DayClipMakerTask)
            {
                Day dmyDate = ((DayClipMakerTask)task).getDay();
                list.add(dmyDate);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes and results go to the default handling.
        if(requestCode == ACTION_CLIPPER_ACTIVITY && resultCode == Activity.RESULT_OK){
            refreshDays();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    public void launchClipperActivity(Intent data, boolean fromApp)
    {
        // The clip is dated today, and nothing happens if the intent carries no data Uri.
        Day dmyDate = DayHelper.getToday();
        Uri uri = data.getData();
        if (null != uri)
        {
            launchClipper(dmyDate, uri, fromApp);
        }
    }

    public void launchClipper(Day dmyDate, Uri uri, boolean fromApp)
    {
        Intent intent = PlayerActivity.makeClipperActivityIntent(getActivity(), uri, timeline, dmyDate, fromApp);
        // The result returns to onActivityResult under ACTION_CLIPPER_ACTIVITY.
        startActivityForResult(intent, ACTION_CLIPPER_ACTIVITY);
    }


    @Override
    public Timeline getTimeline() {
        return timeline;
    }

    public void onEventMainThread(LoadCalendarDaysTask loadCalendarDaysTask){

        // Compares by reference: a result for any other Timeline object, such as one replaced
        // through setTimeline, starts a new load for this fragment's timeline instead of showing
        // those days.
        if(loadCalendarDaysTask.timeline != timeline){
            goRefresh();
        }else {
            adapter.setItems(loadCalendarDaysTask.days);
            if (mGridView != null) {
                // A saved scroll position wins; otherwise the grid scrolls to the last item.
                if (mGridScrollPosition != Integer.MIN_VALUE) {
                    mGridView.setSelection(mGridScrollPosition);
                } else {
                    mGridView.setSelection(adapter.getItems().size() - 1);
                }
            }
            // The title is refreshed because the selection string depends on the newly loaded
            // items.
            updateCabTitle();
        }

    }

    public void onEventMainThread(DayClipMakerTask clipMakerTask)
    {
        // Success shows the finished message with the clip's date and updates that day; failure
        // shows the error message and the decoding settings dialog.
        if(clipMakerTask.success)
        {
            Day dmy = clipMakerTask.getDay();
            String msg = getString(R.string.finished_snippet, DayHelper.getFormattedDateString(dmy));
            Crouton.makeText(getActivity(), msg, Constants.CROUTON_STYLE).show();
            refreshDaysIfNeeded(dmy);
        }
        else
        {
            showFailedClipCrouton();
        }
    }

    public void refreshDaysIfNeeded(Day dmy)
    {
        if(adapter != null){
            // If the day's cell already has a drive folder, only that day is reapplied after
            // clearing the image cache; otherwise the whole grid takes a throttled reload.
            boolean res = adapter.viewHasDriveFolder(dmy);
            if(res)
            {
                adapter.clearPicassoCache();
                adapter.applyData(dmy);
            }
            else
            {
                refreshDays();
            }
        }
    }

    public void onEventMainThread(SaveQuickVideoTask saveQuickVideoTask)
    {
        if(saveQuickVideoTask.success)
        {
            Crouton.makeText(getActivity(), "Clip saved!", Constants.CROUTON_STYLE).show();
        }
        else
        {
            showFailedClipCrouton();
        }
        // The day is refreshed whether or not the quick video was saved.
        refreshDaysIfNeeded(saveQuickVideoTask.day);
    }

    private void showFailedClipCrouton()
    {
        Crouton.makeText(getActivity(), getString(R.string.clipping_failed_main), Constants.ERROR_CROUTON_STYLE).show();
        // After a failure the decoding settings dialog is offered and the grid redrawn to show the
        // day's current state.
        DecodingSettingsDialog.showMe(getActivity(), getFragmentManager());
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(CalendarCompilationTask calendarCompilationTask){

        // Clears queued croutons so the compilation result shows at once. SUCCESS shows nothing,
        // EMPTY shows the no-clips message, and any other status shows a failure.
        Crouton.cancelAllCroutons();

        switch (calendarCompilationTask.status){
            case CalendarCompilationTask.SUCCESS:
                break;
            case CalendarCompilationTask.EMPTY:
                Crouton.makeText(getActivity(), R.string.no_clips_compilations, Constants.ERROR_CROUTON_STYLE).show();
                break;
            default:
                Crouton.makeText(getActivity(), R.string.compilation_failed, Constants.ERROR_CROUTON_STYLE).show();
        }
    }

    public void onEventMainThread(DeleteClipTask deleteClipTask){
        // A finished deletion reloads the days through the throttle.
        refreshDays();
    }

    public void onEventMainThread(ClipVideoEvent clipVideoEvent){
        TouchlabLog.d(getClass(), "Got ClipVideoEvent");
        // The event carries the intent whose data Uri is clipped and the fromApp flag passed on to
        // the clipper screen.
        launchClipperActivity(clipVideoEvent.data, clipVideoEvent.fromApp);
    }
}
