/*
 * Drives the home screen and the timelines screen through their real views, from the state of a
 * returning user whose home already shows a timeline. Tests open TimelinesActivity from the
 * spinner's last row and use its edit dialog, rows and menu. They check results on the directories
 * under the app folder, the folder_id and lastAccessed properties, the deleted-folders record,
 * toasts, and what home shows. The two activities are built separately, so returnHome hands the
 * finished screen's result to home by hand. Each opened screen is destroyed after its test, and
 * the event bus is replaced.
 */
package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.broadcasts.SyncStatusReceiver;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.widget.SkinnySpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The home screen of a returning user and the timelines screen (create, rename, refuse,
 * delete, select), checked on the timeline folders under the app folder.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelinesTest
{
    private MainActivity main;
    private File appFolder;
    /**
     * Controllers for the screens a test opens; leave() pauses, stops and destroys each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void returningUserOpensHome() throws Exception
    {
        // Starting on a new bus as well means this test does not depend on how the previous one
        // left it.
        AppRunner.freshEventBus();
        // No migration announcement on top of the home screen.
        System.setProperty("migration.message.url", "http://127.0.0.1:1/none");
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        main = (MainActivity) AppRunner.launch();
        appFolder = AbstractFSTask.getAppFolder(main);
        // Launching alone is not enough: the timeline fragment appears later, so wait until home
        // shows one.
        AppRunner.waitFor(() -> shownTimeline() != null);
    }

    @After
    public void leave()
    {
        System.clearProperty("migration.message.url");
        for (ActivityController<?> controller : opened)
        {
            controller.pause().stop().destroy();
        }
        // Later tests get a bus without this test's screens or events on their way.
        AppRunner.freshEventBus();
    }

    @Test
    public void homeWithoutTimelinesCreatesAndShowsMyLife() throws Exception
    {
        // With no timelines, home creates one calendar timeline, My Life, shows it, and remembers
        // it as the last timeline.
        assertEquals(Arrays.asList("time_cc_My Life"), folders());
        assertEquals("My Life", ((TextView) spinner().getSelectedView()).getText().toString());
        assertTrue(main.getFragmentManager().findFragmentByTag("MainActivity") instanceof CalendarFragment);
        assertEquals("time_cc_My Life", AppPreferences.getInstance(main).getLastTimelineName());
    }

    @Test
    public void createCalendarAndFreestyleTimelines() throws Exception
    {
        TimelinesActivity timelines = openTimelinesFromSpinner();
        save(timelines, null, "Daily", false);
        save(timelines, null, "Trips", true);

        // Calendar timelines get a time_cc_ folder and freestyle ones a time_ff_ folder. folders()
        // sorts them, so the order is fixed.
        assertEquals(Arrays.asList("time_cc_Daily", "time_cc_My Life", "time_ff_Trips"), folders());
        assertTrue(new File(appFolder, "time_ff_Trips/sequence.json").isFile());
        AppRunner.waitFor(() -> rowTitles(timelines).size() == 3);
        // Row order is not part of the check, so titles are compared as sets.
        assertEquals(new TreeSet<>(Arrays.asList("Daily", "My Life", "Trips")), new TreeSet<>(rowTitles(timelines)));
    }

    @Test
    public void renameMovesTheFolderAndRecordsItsOldDriveId() throws Exception
    {
        TimelinesActivity timelines = openTimelinesFromSpinner();
        save(timelines, null, "Trips", true);
        // A synced folder carries the id of its Drive twin.
        FileCustomPropertiesManager.setProperty(new File(appFolder, "time_ff_Trips"), "folder_id", "drive-trips");
        AppRunner.waitFor(() -> rowTitles(timelines).contains("Trips"));

        // A rename the file system refuses keeps the folder's Drive id and records nothing.
        File blocker = new File(appFolder, "time_ff_Travel");
        // A plain file with the target name makes the folder rename fail.
        blocker.createNewFile();
        row(timelines, "Trips").findViewById(R.id.timeline_edit).performClick();
        // freestyle null leaves the type radios untouched, so only the name changes.
        DialogFragment refused = save(timelines, "Trips", "Travel", null);
        assertEquals(main.getString(R.string.timeline_error), ShadowToast.getTextOfLatestToast());
        assertEquals("drive-trips", FileCustomPropertiesManager.getProperty(new File(appFolder, "time_ff_Trips"), "folder_id"));
        assertFalse(DeletedFoldersStorage.loadFromLocalFile(appFolder.getAbsolutePath()).hasItem("drive-trips"));
        // A refused dialog stays open and must be closed before the next edit.
        refused.dismiss();
        blocker.delete();

        row(timelines, "Trips").findViewById(R.id.timeline_edit).performClick();
        save(timelines, "Trips", "Travel", null);

        assertEquals(Arrays.asList("time_cc_My Life", "time_ff_Travel"), folders());
        assertTrue(new File(appFolder, "time_ff_Travel/sequence.json").isFile());
        // After a successful rename, the new folder carries no Drive id. The old id goes to the
        // deleted-folders record at the app folder root.
        assertEquals(null, FileCustomPropertiesManager.getProperty(new File(appFolder, "time_ff_Travel"), "folder_id"));
        assertTrue(DeletedFoldersStorage.loadFromLocalFile(appFolder.getAbsolutePath()).hasItem("drive-trips"));
        AppRunner.waitFor(() -> rowTitles(timelines).contains("Travel"));
    }

    @Test
    public void emptyAndDuplicateNamesAreRefused() throws Exception
    {
        TimelinesActivity timelines = openTimelinesFromSpinner();
        save(timelines, null, "Daily", false);

        // A name of spaces alone counts as empty, and the dialog stays on screen.
        DialogFragment dialog = save(timelines, null, "   ", false);
        assertEquals(main.getString(R.string.timeline_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        dialog.dismiss();

        // daily clashes with Daily even as a freestyle timeline, which would get a different
        // folder name, so the duplicate check ignores case and type.
        save(timelines, null, "daily", true);
        assertEquals(main.getString(R.string.timeline_name_duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("time_cc_Daily", "time_cc_My Life"), folders());
    }

    @Test
    public void manageModeDeletesSelectedButKeepsOne() throws Exception
    {
        TimelinesActivity timelines = openTimelinesFromSpinner();
        save(timelines, null, "Daily", false);
        AppRunner.waitFor(() -> rowTitles(timelines).size() == 2);
        // A synced folder carries the id of its Drive twin; the delete keeps it so sync won't restore it.
        FileCustomPropertiesManager.setProperty(new File(appFolder, "time_cc_My Life"), "folder_id", "drive-mylife");

        // Selecting every timeline is refused: one must remain.
        row(timelines, "My Life").performLongClick();
        AppRunner.idle();
        row(timelines, "Daily").performClick();
        AppRunner.idle();
        shadowOf(timelines).clickMenuItem(R.id.menu_delete);
        AppRunner.idle();
        assertEquals(null, timelines.getSupportFragmentManager().findFragmentByTag("dialog"));

        // Tapping Daily again deselects it, so only My Life is left to delete.
        row(timelines, "Daily").performClick();
        shadowOf(timelines).clickMenuItem(R.id.menu_delete);
        AppRunner.idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) timelines.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The delete button stays off until the are-you-sure box is checked.
        assertFalse(confirm.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) confirm.findViewById(R.id.delete_sure)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The folder is removed off the main thread, so wait for it to go.
        AppRunner.waitFor(() -> !new File(appFolder, "time_cc_My Life").exists());
        assertEquals(Arrays.asList("time_cc_Daily"), folders());
        assertTrue(DeletedFoldersStorage.loadFromLocalFile(appFolder.getAbsolutePath()).hasItem("drive-mylife"));
        AppRunner.waitFor(() -> rowTitles(timelines).equals(Arrays.asList("Daily")));

        // Back home, the deleted timeline that was shown gives way to the one left.
        timelines.onBackPressed();
        returnHome(timelines);
        AppRunner.waitFor(() -> "time_cc_Daily".equals(shownTimeline()));
    }

    @Test
    public void tapInListSelectsAndSpinnerSwitches() throws Exception
    {
        TimelinesActivity timelines = openTimelinesFromSpinner();
        save(timelines, null, "Trips", true);
        AppRunner.waitFor(() -> rowTitles(timelines).contains("Trips"));

        // A tap marks the timeline as opened and returns home, which shows it.
        row(timelines, "Trips").performClick();
        AppRunner.waitFor(timelines::isFinishing);
        returnHome(timelines);
        AppRunner.waitFor(() -> "time_ff_Trips".equals(shownTimeline()));
        assertTrue(main.getFragmentManager().findFragmentByTag("MainActivity") instanceof FreestyleFragment);
        String tripsOpened = FileCustomPropertiesManager.getProperty(new File(appFolder, "time_ff_Trips"), "lastAccessed");
        assertTrue(Long.parseLong(tripsOpened) > 0);

        // The spinner lists the most recent first, then the manage row; picking My Life switches.
        assertEquals(3, spinner().getCount());
        spinner().performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        popup.performItemClick(1);
        AppRunner.waitFor(() -> "time_cc_My Life".equals(shownTimeline()));
        assertTrue(main.getFragmentManager().findFragmentByTag("MainActivity") instanceof CalendarFragment);
        // lastAccessed for My Life is written after the switch, so wait for it.
        AppRunner.waitFor(() -> FileCustomPropertiesManager.getProperty(new File(appFolder, "time_cc_My Life"), "lastAccessed") != null);
        assertEquals("time_cc_My Life", AppPreferences.getInstance(main).getLastTimelineName());
    }

    @Test
    public void menuTogglesCompileBarAndOpensSettingsAndCrowds()
    {
        View bar = main.findViewById(R.id.bottom_buttons);
        shadowOf(main).clickMenuItem(R.id.menu_choose);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.calendar_compilation_buttons).getVisibility());
        // Back closes the bar before it would leave home.
        main.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_crowds);
        assertEquals(CrowdsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncStatusDrivesProgressBarAndHeadsUpBar()
    {
        View progress = main.findViewById(R.id.main_sync_progress_container);
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.main_sync_progress_bar);
        // -1 gives an indeterminate bar; any value from 0 upward sets a plain progress value.
        syncStatus(-1);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(bar.isIndeterminate());
        syncStatus(40);
        assertFalse(bar.isIndeterminate());
        assertEquals(40, bar.getProgress());

        syncStatus(SyncStatusReceiver.DONE_PROGRESS_VALUE);
        assertEquals(View.GONE, progress.getVisibility());
        String done = main.getString(R.string.sync_result_good);
        assertTrue(AppRunner.visibleTexts(main).contains(done));
        // The good-result message stays up for three seconds on the main looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(AppRunner.visibleTexts(main).contains(done));
    }

    // -------------------- helpers --------------------

    /** Hands the finished timelines screen's result to home, as the system does. */
    private void returnHome(TimelinesActivity timelines)
    {
        assertTrue(timelines.isFinishing());
        // Takes the request home sent for TimelinesActivity and delivers the finished screen's
        // result code with no data.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(timelines).getResultCode(), null);
    }

    /** What SyncService broadcasts while it runs. */
    private void syncStatus(int progress)
    {
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent(SyncStatusReceiver.SYNC_STATUS_ACTION).putExtra(SyncStatusReceiver.PROGRESS_KEY, progress));
        // Idles the main looper so the receiver has run before the caller asserts.
        AppRunner.idle();
    }

    private SkinnySpinner spinner()
    {
        // The spinner is the action bar's custom view.
        return (SkinnySpinner) main.getSupportActionBar().getCustomView();
    }

    /** The folder name of the timeline the home screen shows, or null. */
    private String shownTimeline()
    {
        Fragment f = main.getFragmentManager().findFragmentByTag("MainActivity");
        // Home's current timeline fragment is tagged MainActivity; its title is the folder name,
        // such as time_cc_My Life.
        return f == null ? null : ((MainActivity.TimelineFragment) f).getTimeline().getTitle();
    }

    private List<String> folders()
    {
        List<String> names = new ArrayList<>();
        // Directories only: plain files in the app folder, such as the rename blocker, are left
        // out. The names are sorted in natural order.
        for (String name : appFolder.list())
        {
            if (new File(appFolder, name).isDirectory())
            {
                names.add(name);
            }
        }
        names.sort(null);
        return names;
    }

    /** Opens the spinner and taps its last row, "Manage timelines", as the user does. */
    private TimelinesActivity openTimelinesFromSpinner() throws Exception
    {
        spinner().performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // The manage row is the adapter's last entry. Its view is built from the adapter and
        // clicked, as a tap would.
        int manage = popup.getListView().getAdapter().getCount() - 1;
        popup.getListView().getAdapter().getView(manage, null, popup.getListView()).performClick();
        AppRunner.idle();
        // peek leaves the request queued, so returnHome can take it later.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(TimelinesActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the timelines screen from the intent home started, and registers it so leave()
        // destroys it.
        ActivityController<TimelinesActivity> controller = Robolectric.buildActivity(TimelinesActivity.class, intent).setup();
        opened.add(controller);
        TimelinesActivity timelines = controller.get();
        AppRunner.waitFor(() -> !rowTitles(timelines).isEmpty());
        return timelines;
    }

    /**
     * Types a name into the edit dialog (opened here by the add button when oldName is null) and
     * saves; waits until the save ends in a folder or a refusal.
     */
    private DialogFragment save(TimelinesActivity timelines, String oldName, String name, Boolean freestyle) throws Exception
    {
        if (oldName == null)
        {
            timelines.findViewById(R.id.timeline_add).performClick();
        }
        AppRunner.idle();
        DialogFragment dialog = (DialogFragment) timelines.getSupportFragmentManager().findFragmentByTag(EditTimelineDialogFragment.TAG);
        View view = dialog.getView();
        assertEquals(oldName == null ? "" : oldName, ((EditText) view.findViewById(R.id.timeline_title)).getText().toString());
        ((EditText) view.findViewById(R.id.timeline_title)).setText(name);
        if (freestyle != null)
        {
            view.findViewById(freestyle ? R.id.timeline_radio_freestyle : R.id.timeline_radio_calendar).performClick();
        }
        // The toast is cleared so that the wait below sees only a toast from this save.
        ShadowToast.reset();
        view.findViewById(R.id.positive_button).performClick();
        // Success removes the dialog, and a refusal shows a toast; either one ends the wait.
        AppRunner.waitFor(() -> !dialog.isAdded() || ShadowToast.getTextOfLatestToast() != null);
        return dialog;
    }

    private static List<String> rowTitles(Activity timelines)
    {
        RecyclerView list = (RecyclerView) timelines.findViewById(R.id.timeline_list);
        List<String> titles = new ArrayList<>();
        // Only the rows the RecyclerView has attached are read, so off-screen rows would be
        // missed.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.timeline_title)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity timelines, String title)
    {
        RecyclerView list = (RecyclerView) timelines.findViewById(R.id.timeline_list);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.timeline_title)).getText().toString()))
            {
                return row;
            }
        }
        // Fails the test when no attached row has this title.
        throw new AssertionError("no row " + title);
    }
}
