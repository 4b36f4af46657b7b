/*
 * Lists the user's timelines in a RecyclerView filled by a TimelineLoader, and lets the user add,
 * edit, open or delete them, reporting through the activity result whether anything changed. Taps
 * in the adapter arrive as onEventMainThread handlers. Opening a timeline queues a last-accessed
 * task, and that task's event closes the screen. Deleting runs through a manage mode tracked in
 * isManaging, then a confirmation DialogFragment that posts DeleteTimelineConfirmationEvent, then
 * the adapter. Edits, finished tasks and errors reset the views and restart the loader so the list
 * reloads. The changed flag, manage mode and selection are kept across recreation in the
 * saved-state bundle.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.tasks.DeleteTimelineTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
import co.touchlab.android.onesecondeveryday.tasks.drive.ErrorEvent;
import co.touchlab.android.onesecondeveryday.tasks.drive.TimelineLastAccessedTask;
import co.touchlab.android.onesecondeveryday.tasks.loaders.TimelineLoader;
import co.touchlab.android.onesecondeveryday.ui.TimelineAdapter;
import android.support.v7.widget.DividerItemDecoration;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class TimelinesActivity extends BaseSecondaryActivity
    implements LoaderManager.LoaderCallbacks<List<Timeline>>, EditTimelineDialogFragment.EditTimelineCallbacks{
  private static final String TAG = TimelinesActivity.class.getSimpleName();

  /**
   * Keys for the saved-state bundle written in onSaveInstanceState and read back in restoreState.
   */
  public static final String STATE_TIMELINES_CHANGED = "timelines_changed";
  public static final String STATE_IS_MANAGING = "is_managing";
  public static final String STATE_SELECTED_TIMELINES = "selected_timelines";
  public static final int RESULT_ERROR = 2;
  private static final int ACTION_EDIT_TIMELINE = 0;
  /**
   * The same loader id is used by initLoader and restartLoader, so a refresh replaces this one
   * loader instead of adding another.
   */
  private static final int LOADER_TIMELINE = 0;
  private TimelineAdapter mAdapter;
  private RecyclerView mRecycler;
  private View emptyView;
  /**
   * Set when a timeline is opened, edited or confirmed for deletion; finish turns it into
   * RESULT_OK so the caller knows to reload.
   */
  private boolean timelinesChanged = false;
  /**
   * Mirrors the adapter's manage mode and decides the menu styling and what home and back do.
   */
  private boolean isManaging = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before restoreState, which pushes the saved manage mode and selection into the
    // mAdapter created here.
    initViews();

    if (savedInstanceState != null)
      restoreState(savedInstanceState);

    // initLoader reuses a loader that survived a configuration change, so rotation does not
    // trigger a reload.
    getSupportLoaderManager().initLoader(LOADER_TIMELINE, null, this);
  }

  @Override
  protected void onDestroy() {
    Crouton.clearCroutonsForActivity(this);
    mAdapter.cleanup();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(STATE_TIMELINES_CHANGED, timelinesChanged);
    // Saves the adapter's own manage flag; the field is kept equal to it through
    // TimelineManageEvent.
    outState.putBoolean(STATE_IS_MANAGING, mAdapter.isManaging());
    outState.putSerializable(STATE_SELECTED_TIMELINES, mAdapter.getSelected());
    super.onSaveInstanceState(outState);
  }

  private void restoreState(Bundle savedInstanceState) {
    timelinesChanged = savedInstanceState.getBoolean(STATE_TIMELINES_CHANGED, false);
    isManaging = savedInstanceState.getBoolean(STATE_IS_MANAGING, false);
    ArrayList<Timeline> selectedTimelines =
        (ArrayList<Timeline>) savedInstanceState.getSerializable(STATE_SELECTED_TIMELINES);
    // Hands the restored mode and selection to the adapter so checked rows come back after
    // recreation.
    mAdapter.restoreState(isManaging, selectedTimelines);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_timelines, menu);
    ActionBar actionBar = getSupportActionBar();
    // In manage mode the delete item is shown, the bar turns yellow and home becomes a clear icon;
    // otherwise the bar is teal with a back arrow.
    if (isManaging) {
      menu.findItem(R.id.menu_delete).setVisible(isManaging);
      actionBar.setBackgroundDrawable(
              new ColorDrawable(getResources().getColor(R.color.material_yellow)));
      actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
    } else {
      actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.material_teal)));
      actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
    }

    return super.onCreateOptionsMenu(menu);
  }

  private void initViews() {
    setContentView(R.layout.activity_timelines);
    initActionBar(getString(R.string.timelines), -1);
    mAdapter = new TimelineAdapter(this);

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    layoutManager.scrollToPosition(0);
    // Orientation 1 is the vertical constant, matching the vertical layout manager, so dividers go
    // between rows.
    DividerItemDecoration itemDecoration =
            new DividerItemDecoration(this, 1);
    itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));

    mRecycler = (RecyclerView)findViewById(R.id.timeline_list);
    mRecycler.setLayoutManager(layoutManager);
    mRecycler.setAdapter(mAdapter);
    mRecycler.addItemDecoration(itemDecoration);
    emptyView = findViewById(R.id.timeline_empty);

    FloatingActionButton addNew = (FloatingActionButton)findViewById(R.id.timeline_add);
    addNew.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TouchlabLog.sendAnalytics(TimelinesActivity.this, "timelines_list",
            "add", null, null);
        // Opens the edit dialog without a timeline, which is the path used for adding one.
        launchEditTimelineDialog(null);
      }
    });
  }

  public void resetViews() {
    // Drops the last row when its timeline has no directory path, then restores the action bar
    // with the timeline icon and rebuilds the menu from the current isManaging.
    if (!mAdapter.isEmpty()) {
      final int index = mAdapter.getItemCount() - 1;
      Timeline timeline = mAdapter.getItem(index);
      if (timeline != null && timeline.getDirectoryPath() == null) {
        mAdapter.remove(index);
      }
    }
    initActionBar();
    invalidateOptionsMenu();
  }

  @Override
  public Loader<List<Timeline>> onCreateLoader(int id, Bundle args) {
    return new TimelineLoader(this, true);
  }

  @Override
  public void onLoadFinished(Loader<List<Timeline>> loader, List<Timeline> data) {
    // The empty view is hidden in both branches. A null or empty result only shows an alert and
    // leaves the adapter's current items in place.
    emptyView.setVisibility(View.GONE);
    if (data != null && !data.isEmpty()) {
      mAdapter.setItems(data);
    } else {
      Crouton.makeText(this, R.string.unable_to_load_timeline, Style.ALERT).show();
    }

  }

  @Override
  public void onLoaderReset(Loader<List<Timeline>> loader) {
    mAdapter.clear(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
      case android.R.id.home:
        // Home acts as cancel while managing, leaving the screen open; outside manage mode it
        // closes the activity.
        if (isManaging) {
          TouchlabLog.sendAnalytics(this, "timelines_delete",
                  "home_cancel", null, null);
          mAdapter.stopManaging();
        } else {
          TouchlabLog.sendAnalytics(this, "timelines_list", "home", null, null);
          finish();
        }
        break;
      case R.id.menu_delete:
        TouchlabLog.sendAnalytics(this, "timelines_delete", "delete", null, null);
        onDelete();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  public void onDelete() {
    TouchlabLog.ua(TimelinesActivity.class, "delete clicked");
    ArrayList<Timeline> selected = mAdapter.getSelected();
    // Deletion needs at least one selected row and fewer than all rows. With 3 timelines,
    // selecting 3 shows the must-keep-one message, while selecting 2 opens the dialog.
    final int total = mAdapter.getItemCount();
    if (selected.size() == 0) {
      Crouton.makeText(this, R.string.select_one_timeline, Constants.ERROR_CROUTON_STYLE).show();
    } else if (selected.size() >= total) {
      Crouton.makeText(this, R.string.must_be_one_timeline, Constants.ERROR_CROUTON_STYLE).show();
    } else {
      DeleteDialogFragment fragment = DeleteDialogFragment.newInstance(selected);
      fragment.show(getSupportFragmentManager(), "dialog");
    }
  }

  @Override
  public void onBackPressed() {
    if (isManaging) {
      TouchlabLog.sendAnalytics(this, "timelines_delete",
          "back_cancel", null, null);
      mAdapter.stopManaging();
    } else {
      TouchlabLog.sendAnalytics(this, "timelines_list", "back", null, null);
      finish();
    }
  }

  @Override
  public void finish() {
    // Without a change the result is left as set elsewhere, which by default is RESULT_CANCELED.
    if (timelinesChanged) {
      setResult(RESULT_OK);
    }
    super.finish();
    // Applied right after finish so the screen leaves with a fade in and a slide out to the right.
    overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_right);
  }

  private void launchEditTimelineDialog(Timeline timeline) {
    DialogFragment fragment = EditTimelineDialogFragment.newInstance(timeline);
    fragment.show(getSupportFragmentManager(), EditTimelineDialogFragment.TAG);
  }

  @Override
  public void onTimelineEdited() {
    // Marks the change before the reset and reload so a later finish reports RESULT_OK.
    timelinesChanged = true;
    resetViews();
    refreshLoader();
  }

  // -------------------- HELPERS -------------------------

  private void initActionBar() {
    initActionBar(getString(R.string.timelines), R.drawable.ic_action_timeline);
  }

  // -------------------- EVENT BUS CALLBACKS -------------------------

  public void onEventMainThread(TimelineLastAccessedTask task){
    // Finishing here, after the last-accessed update, means opening a timeline closes the list
    // with timelinesChanged already set.
    finish();
  }

  public void onEventMainThread(DeleteTimelineTask task){
    resetViews();
    refreshLoader();
  }

  public void onEventMainThread(ErrorEvent event){
    Toast.makeText(this, event.getError(), Toast.LENGTH_SHORT).show();
    resetViews();
    refreshLoader();
  }

  public void onEventMainThread(TimelineAdapter.TimelineClickedEvent event) {
    TouchlabLog.sendAnalytics(this, "timelines_list", "select", null, null);
    // Set before the task is queued so the finish in the task's handler returns RESULT_OK.
    timelinesChanged = true;
    TimelineLastAccessedTask task =
        new TimelineLastAccessedTask(event.timeline, System.currentTimeMillis());
    // The current wall-clock time becomes the timeline's last-accessed value.
    TaskQueue.loadQueueDefault(this).execute(task);
  }

  public void onEventMainThread(TimelineAdapter.TimelineEditClickedEvent event) {
    TouchlabLog.sendAnalytics(this, "timelines_list", "edit", null, null);
    // The event carries an adapter position, which is resolved to the timeline here.
    launchEditTimelineDialog(mAdapter.getItem(event.position));
  }

  public void onEventMainThread(TimelineAdapter.TimelineManageEvent event) {
    // Keeps the field in step with the adapter; supportInvalidateOptionsMenu re-runs
    // onCreateOptionsMenu to restyle the bar.
    isManaging = event.isManaging;
    supportInvalidateOptionsMenu();
  }

  public void onEventMainThread(DeleteTimelineConfirmationEvent event) {
    timelinesChanged = true;
    // Marks the change, then lets the adapter delete exactly the timelines the dialog was built
    // with.
    mAdapter.deleteSelectedTimelines(event.selectedTimelines);
  }

  public void onEventMainThread(CreateUpdateTimelineTask task) {
    refreshLoader();
  }

  public void refreshLoader() {
    getSupportLoaderManager().restartLoader(LOADER_TIMELINE, null, this);
  }

  /**
   * Confirmation dialog for deleting timelines. The selection travels in the fragment arguments so
   * it survives fragment recreation, and the delete button stays disabled until the are-you-sure
   * box is ticked.
   */
  public static class DeleteDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {
    private static final String ARGS_SELECTED_TIMELINES = "ARGS_SELECTED_TIMELINES";

    static DeleteDialogFragment newInstance(ArrayList<Timeline> selectedTimelines) {
      DeleteDialogFragment fragment = new DeleteDialogFragment();
      Bundle args = new Bundle();
      args.putSerializable(ARGS_SELECTED_TIMELINES, selectedTimelines);
      fragment.setArguments(args);
      return fragment;
    }

    private AppCompatCheckBox areYouSure;

    @SuppressWarnings("unchecked")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final ArrayList<Timeline> selectedTimelines =
        (ArrayList<Timeline>)getArguments().getSerializable(ARGS_SELECTED_TIMELINES);
      LayoutInflater inflater =LayoutInflater.from(getContext());
      LinearLayout bodyView = (LinearLayout)inflater.inflate(
        R.layout.fragment_dialog_delete_body, null);
      ViewGroup itemsContainer = (ViewGroup)bodyView.findViewById(R.id.timelines_container);
      for (Timeline timeline : selectedTimelines) {
        AppCompatTextView timelineText = (AppCompatTextView)inflater.inflate(
          R.layout.item_delete_timeline_info, itemsContainer, false);
        timelineText.setText(
            getString(R.string.delete_timeline_item, timeline.getDisplayTitle(),
                timeline.getFormattedClipCount(getResources())));
        // Inserting at index 0 puts each new row first, so the rows appear in reverse of the
        // selection order.
        itemsContainer.addView(timelineText, 0);
      }

      AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(getActivity(), R.style.appcompat_dialog);
      // The count is both the plural quantity and the format argument, so the title reads
      // correctly for one or many timelines.
      final AlertDialog dialog = dialogBuilder.setTitle(getResources().getQuantityString(
          R.plurals.delete_timeline_title, selectedTimelines.size(), selectedTimelines.size()))
        .setView(bodyView)
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            TouchlabLog.sendAnalytics(getActivity(), "timelines_delete_confirm",
                "delete", null, null);
            // Confirmation is posted on the event bus instead of calling the activity; the
            // activity's DeleteTimelineConfirmationEvent handler does the deletion.
            EventBusExt.getDefault().post(new DeleteTimelineConfirmationEvent(selectedTimelines));
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            TouchlabLog.sendAnalytics(getActivity(), "timelines_delete_confirm",
                    "cancel", null, null);
            dialog.dismiss();
          }
        })
              .create();

      // Looked up here but wired in onShow, because the dialog's positive button is only available
      // after it is shown.
      areYouSure = (AppCompatCheckBox) bodyView.findViewById(R.id.delete_sure);
      dialog.setOnShowListener(this);

      return dialog;
    }

    @Override public void onShow(DialogInterface dialog) {
      // Starts with delete disabled, then follows the checkbox so deletion is only possible while
      // it is ticked.
      final Button positiveButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
      positiveButton.setEnabled(false);
      areYouSure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          positiveButton.setEnabled(isChecked);
        }
      });
    }
    @Override
    public void onCancel(DialogInterface dialog) {
      // Back or an outside touch cancels the dialog; only the analytics call is added to the
      // default handling.
      super.onCancel(dialog);
      TouchlabLog.sendAnalytics(getActivity(), "timelines_delete_confirm", "back", null, null);
    }
  }
}
