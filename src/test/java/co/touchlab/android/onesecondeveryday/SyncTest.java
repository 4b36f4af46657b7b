/*
 * Runs the app's Drive sync end to end between two installs and checks both the files on each
 * device and what is on Drive. Each test builds timelines and clips through the app's own task
 * queues, then calls sync(). sync() schedules the forced job, takes it off the JobScheduler, calls
 * onStartJob directly and waits until the job reports finished. Drive contents are read back
 * through AbstractDriveTask and FileCustomPropertiesManager over a newly connected
 * GoogleApiClient. Other tests cover the conflict screen, the Wi-Fi-only, deferral and cancel
 * paths, and the sync debug screen's log and dump packing. Source videos come from an ffmpeg
 * process, so ffmpeg must be on the PATH.
 */
package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.DayClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.DeleteClipTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
import co.touchlab.android.onesecondeveryday.tasks.sync.ContinueMergingTask;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Drive sync between two installs that share one Drive folder, conflicts, and the sync debug
 * screen.
 * <p>
 * Two installs: the Drive stand-in keeps its files in gms.drive.dir, one folder per test and the
 * same account for both installs. Each install keeps its timelines under its own external storage
 * root (the app folder is Environment.getExternalStorageDirectory()/.1second), so switching that
 * root with ShadowEnvironment switches installs: everything sync reads and writes on the device
 * side (timeline and day folders, folder_id markers, dfstorage.json) lives there. Preferences stay
 * shared; sync keeps only its last-sync time and a device id label in them.
 * <p>
 * A sync is the forced job that Settings' "Sync now" schedules, run the way the system runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest
{
    /**
     * Clips recorded for these days land in day folders 20240301 and 20240302, as the assertions
     * in the first test expect.
     */
    private static final Day DAY_1 = new Day(2024, 3, 1);
    private static final Day DAY_2 = new Day(2024, 3, 2);

    /**
     * Holds the Drive folder, both install roots and the generated videos, so every test starts
     * from empty storage on both sides.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File installA;
    private File installB;
    /**
     * Value of gms.drive.dir before the test, put back in tearDown when there was one.
     */
    private String oldDriveDir;

    @Before
    public void setUp() throws Exception
    {
        oldDriveDir = System.getProperty("gms.drive.dir");
        // A fresh Drive folder for every test, so no timeline synced by an earlier test is found
        // remotely.
        System.setProperty("gms.drive.dir", tmp.newFolder("drive").getPath());
        installA = tmp.newFolder("installA");
        installB = tmp.newFolder("installB");
        // Preferences are shared by both installs, and with Wi-Fi only on, a sync ends without
        // uploading, as the Wi-Fi test shows; so every test starts with it off.
        AppPreferences.getInstance(app()).setWifiOnly(false);
    }

    @After
    public void tearDown()
    {
        // When the property was unset before, it keeps this test's folder; the next setUp sets it
        // again before anything reads it.
        if (oldDriveDir != null)
        {
            System.setProperty("gms.drive.dir", oldDriveDir);
        }
    }

    @Test
    public void dailyWithTwoDaysGoesUpFromAAndComesDownOnB() throws Exception
    {
        use(installA);
        Timeline daily = createTimeline("Daily");
        File video = video("testsrc");
        File clip1 = record(daily, DAY_1, video);
        File clip2 = record(daily, DAY_2, video);
        sync();
        // A last-sync time above zero shows that the job got through a full sync, not only that it
        // finished.
        assertTrue(AppPreferences.getInstance(app()).getLastSyncTime() > 0);

        // What went up, found again through the app's own Drive helpers.
        GoogleApiClient client = drive();
        List<Timeline> remote = AbstractDriveTask.findTimelines(client);
        assertEquals(1, remote.size());
        assertEquals("time_cc_Daily", remote.get(0).getTitle());
        List<DayShell> days = AbstractDriveTask.findDayShellsInTimeline(client, remote.get(0));
        assertEquals(2, days.size());
        // Each remote day is paired with the local folder of the same name. The sizes of the two
        // clips must match, and so must the folder_id on Drive and the local marker.
        for (DayShell day : days)
        {
            File local = new File(daily.getDirectoryPath(), day.dayTitle);
            AbstractDriveTask.MetadataCopy clip = AbstractDriveTask.findFileMetadata(client, day.remoteFolderID.asDriveFolder(), "clip.mp4");
            assertEquals(new File(local, "clip.mp4").length(), clip.size);
            String folderId = FileCustomPropertiesManager.getDriveProperty(client, day.remoteFolderID.asDriveFolder(), "folder_id");
            assertNotNull(folderId);
            assertEquals(FileCustomPropertiesManager.getProperty(local, "folder_id"), folderId);
        }

        use(installB);
        // B starts with no timelines at all, so everything found after its sync came down from
        // Drive.
        assertEquals(0, AbstractFSTask.findTimelines(app()).size());
        sync();
        Timeline onB = findLocal("time_cc_Daily");
        assertArrayEquals(bytes(clip1), bytes(new File(onB.getDirectoryPath(), "20240301/clip.mp4")));
        assertArrayEquals(bytes(clip2), bytes(new File(onB.getDirectoryPath(), "20240302/clip.mp4")));
    }

    @Test
    public void dayDeletedOnBIsGoneFromAAfterBothSync() throws Exception
    {
        use(installA);
        Timeline onA = createTimeline("Daily");
        File video = video("testsrc");
        record(onA, DAY_1, video);
        record(onA, DAY_2, video);
        sync();
        use(installB);
        sync();

        // B deletes day 2 as the calendar's Delete does: the day's folder_id goes to the
        // timeline's dfstorage.json, then the clip folder is removed on the clipper queue.
        Timeline onB = findLocal("time_cc_Daily");
        File day2 = new File(onB.getDirectoryPath(), "20240302");
        // The folder_id is read while the day folder still exists, before the delete task below
        // removes it.
        DeletedFoldersStorage.onLocalFolderRemove(app(), onB.directoryPath, FileCustomPropertiesManager.getProperty(day2, "folder_id"));
        AbstractClipMakerTask.loadClipperQueue(app()).execute(new DeleteClipTask(day2));
        // DeleteClipTask runs on the clipper queue, not on this thread, so the folder goes away
        // later.
        AppRunner.waitFor(() -> !day2.exists());
        // B's sync must not bring day 2 back from Drive.
        sync();
        assertFalse(day2.exists());

        use(installA);
        sync();
        assertTrue(new File(onA.getDirectoryPath(), "20240301/clip.mp4").isFile());
        // After A's sync, day 1 remains on A, day 2 is gone from A, and Drive holds just one day.
        assertFalse(new File(onA.getDirectoryPath(), "20240302").exists());
        Timeline remote = AbstractDriveTask.findTimelines(drive()).get(0);
        assertEquals(1, AbstractDriveTask.findDayShellsInTimeline(drive(), remote).size());
    }

    @Test
    public void sameDayRecordedDifferentlyIsAConflictAndKeepingTheRemoteClipGivesABsClip() throws Exception
    {
        use(installA);
        Timeline onA = createTimeline("Daily");
        record(onA, DAY_1, video("testsrc"));
        use(installB);
        Timeline onB = createTimeline("Daily");
        File clipOfB = record(onB, DAY_1, video("mandelbrot"));
        sync();

        use(installA);
        sync();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification conflict = shadowOf(notifications).getNotification(ConflictResolverActivity.CONFLICTS_NOTIFICATION_ID);
        // The notification's PendingIntent carries the intent it would open. Starting it here acts
        // like the user tapping the notification.
        Intent open = shadowOf(conflict.contentIntent).getSavedIntent();
        ConflictResolverActivity screen = (ConflictResolverActivity) AppRunner.start(open);
        // Opening the conflict screen removes the conflicts notification.
        assertNull(shadowOf(notifications).getNotification(ConflictResolverActivity.CONFLICTS_NOTIFICATION_ID));

        // Both versions are shown: this install's thumbnail, and Drive's once it is fetched.
        RecyclerView list = screen.findViewById(R.id.rconflict_list);
        // The row exists before the remote preview toggle is shown, so wait for both.
        AppRunner.waitFor(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.rconflict_preview_2_toggle).getVisibility() == View.VISIBLE);
        View row = list.getChildAt(0);
        // For DAY_1 = Day(2024, 3, 1) the row shows 01 Apr 2024, while its folder is 20240301: the
        // title counts the month from zero, and the folder name writes the field as given.
        assertEquals("01 Apr 2024", ((TextView) row.findViewById(R.id.rconflict_title)).getText().toString());
        ImageView localThumb = row.findViewById(R.id.rconflict_preview_1_thumb);
        ImageView remoteThumb = row.findViewById(R.id.rconflict_preview_2_thumb);
        AppRunner.waitFor(() ->
        {
            // Picasso delivers the thumbnails after its batch delay on the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return localThumb.getDrawable() != null && remoteThumb.getDrawable() != null;
        });
        row.findViewById(R.id.rconflict_preview_2_toggle).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.rconflict_preview_2_player).getVisibility());

        // Done with no choice made for the row leaves the screen open.
        screen.findViewById(R.id.rconflict_done).performClick();
        assertFalse(screen.isFinishing());
        // Action 2 keeps Drive's version; after that, Done finishes the screen.
        row.findViewById(R.id.rconflict_action_2).performClick();
        screen.findViewById(R.id.rconflict_done).performClick();
        assertTrue(screen.isFinishing());
        // The merge goes on in ContinueMergingTask on the default queue after the screen closes,
        // so wait until no such task is left.
        AppRunner.waitFor(() -> !TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(app()), ContinueMergingTask.class));
        // A now holds B's clip byte for byte.
        assertArrayEquals(bytes(clipOfB), bytes(new File(onA.getDirectoryPath(), "20240301/clip.mp4")));
    }

    @Test
    public void wifiOnlyAbortAndCancelEndTheSyncAndTheNextSyncRuns() throws Exception
    {
        use(installA);
        // Marks the user as past the tutorial and privacy prompts, as a returning user, before the
        // home screen is built below.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        createTimeline("Daily");

        // Wi-Fi only, on a mobile network: nothing goes up, but the job ends.
        AppPreferences.getInstance(app()).setWifiOnly(true);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network, which Wi-Fi only does not accept.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        sync();
        // The job finished, yet nothing reached Drive.
        assertEquals(0, AbstractDriveTask.findTimelines(drive()).size());
        AppPreferences.getInstance(app()).setWifiOnly(false);

        // With the home screen open, the 12-hour job waits for later.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        SyncService.scheduleDailySync(app());
        SyncService scheduled = Robolectric.buildService(SyncService.class).create().get();
        // onStartJob returns true, and the job asks to be rescheduled. No sync is running, so the
        // scheduled job was put off while home is open.
        assertTrue(scheduled.onStartJob(params(SyncService.JOB_ID_SCHEDULED)));
        assertTrue(shadowOf(scheduled).getIsRescheduleNeeded());
        assertFalse(SyncService.isSyncRunning());

        // Cancel on the home screen's sync bar while Drive is busy: nothing goes up, the bar goes.
        View bar = home.get().findViewById(R.id.main_sync_progress_container);
        SyncService service;
        // While this lock is held, the sync blocks on Drive. The bar appears and Cancel is pressed
        // before any upload can happen. Once the block ends, the sync finds it has been cancelled.
        synchronized (driveLock())
        {
            service = startSync();
            AppRunner.waitFor(() -> bar.getVisibility() == View.VISIBLE);
            findButton(home.get(), "Cancel").performClick();
        }
        // service is assigned inside the synchronized block, so it is not effectively final; the
        // lambda needs this copy.
        SyncService cancelled = service;
        AppRunner.waitFor(() -> shadowOf(cancelled).getIsJobFinished());
        assertFalse(SyncService.isSyncRunning());
        assertEquals(View.GONE, bar.getVisibility());
        // The home bar still shows Sync complete after a cancel.
        assertTrue(AppRunner.visibleTexts(home.get()).contains("Sync complete"));
        assertFalse(AbstractDriveTask.findTimelines(drive()).contains(findLocal("time_cc_Daily")));
        // Home is closed before the last sync, which then uploads Daily.
        home.pause().stop().destroy();

        sync();
        assertTrue(AbstractDriveTask.findTimelines(drive()).contains(findLocal("time_cc_Daily")));
    }

    @Test
    public void syncDebugLogsBeforeDuringAndAfterARealSyncThenPacksAndSharesTheLogs() throws Exception
    {
        use(installA);
        createTimeline("Daily");
        ActivityController<SyncDebugActivity> controller = Robolectric.buildActivity(SyncDebugActivity.class).setup();
        SyncDebugActivity screen = controller.get();
        // Start runs the logged sync; the final container appears once every log has been
        // collected.
        screen.findViewById(R.id.syncdebug_start_button).performClick();
        AppRunner.waitFor(() -> screen.findViewById(R.id.syncdebug_final_container).getVisibility() == View.VISIBLE);
        assertEquals("All logs have been collected!", ((TextView) screen.findViewById(R.id.syncdebug_status)).getText().toString());
        // The debug run is a real sync: Daily is on Drive afterwards.
        assertEquals(1, AbstractDriveTask.findTimelines(drive()).size());

        ((EditText) screen.findViewById(R.id.syncdebug_logcat_comment)).setText("Daily is missing");
        findButton(screen, "Pack and upload logs").performClick();
        assertTrue(screen.isFinishing());
        // Packing deletes the debug working folder from the install root and opens a chooser
        // wrapping a share intent. That intent's stream points to the zip.
        assertFalse(new File(installA, SyncDebugActivity.FOLDER_NAME).exists());
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Entry names in the zip start with a slash, so entry() asks for them that way.
        try (ZipFile zip = new ZipFile(stream.getPath()))
        {
            assertTrue(entry(zip, "/sync_before.log").contains("Found local timelines: 1"));
            assertTrue(entry(zip, "/sync_before.log").contains("Found remote timelines: 0"));
            assertTrue(entry(zip, "/sync_sync.log").contains("Uploading timeline: time_cc_Daily"));
            assertTrue(entry(zip, "/sync_after.log").contains("Found remote timelines: 1"));
            assertTrue(entry(zip, "/comment.txt").contains("Daily is missing"));
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void syncDebugDumpCopiesTheDriveFolderToStorageAndTheLogsStillPack() throws Exception
    {
        use(installA);
        Timeline daily = createTimeline("Daily");
        File clip = record(daily, DAY_1, video("testsrc"));
        sync();
        ActivityController<SyncDebugActivity> controller = Robolectric.buildActivity(SyncDebugActivity.class).setup();
        SyncDebugActivity screen = controller.get();
        screen.findViewById(R.id.syncdebug_dump_button).performClick();
        AppRunner.waitFor(() -> screen.findViewById(R.id.syncdebug_final_container).getVisibility() == View.VISIBLE);
        // One dump folder, named by its time, holds the copy.
        assertEquals(1, installA.listFiles((dir, name) -> name.startsWith("drive_dump_")).length);
        List<File> dumped = new ArrayList<File>();
        // Gathers the dumped copy of the one synced clip; it must exist once and match the local
        // clip byte for byte.
        for (File dump : installA.listFiles((dir, name) -> name.startsWith("drive_dump_")))
        {
            File copy = new File(dump, "time_cc_Daily/20240301/clip.mp4");
            if (copy.isFile())
            {
                dumped.add(copy);
            }
        }
        assertEquals(1, dumped.size());
        assertArrayEquals(bytes(clip), bytes(dumped.get(0)));
        findButton(screen, "Pack logs").performClick();
        assertTrue(screen.isFinishing());
        // Pack logs finishes the screen and leaves one 1se_logs_ entry in the install root.
        assertEquals(1, installA.listFiles((dir, name) -> name.startsWith("1se_logs_")).length);
        controller.pause().stop().destroy();
    }

    private static android.app.Application app()
    {
        return AppRunner.app();
    }

    private static void use(File install)
    {
        // Points external storage at the chosen install root. Every later read or write by the
        // app, including the task queues, uses that install until use() is called again.
        ShadowEnvironment.setExternalStorageDirectory(install.toPath());
    }

    private static byte[] bytes(File file) throws Exception
    {
        return Files.readAllBytes(file.toPath());
    }

    /** A short test video made by ffmpeg from one of its built-in sources. */
    private File video(String source) throws Exception
    {
        // nanoTime keeps two videos made from the same source in one test from sharing a file
        // name.
        File out = new File(tmp.getRoot(), source + System.nanoTime() + ".mp4");
        // 320x240 at 30 frames a second, two seconds long, in yuv420p. Errors go to the merged
        // output stream, and any exit code other than zero fails the test.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", source + "=s=320x240:r=30", "-t", "2",
                "-pix_fmt", "yuv420p", out.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return out;
    }

    /** Creates a calendar timeline as the timelines screen does. */
    private static Timeline createTimeline(String name) throws Exception
    {
        // The timeline is built with its title set after construction. The task creating its
        // folder runs on the default queue, so the local copy is looked up by title once it
        // appears.
        Timeline timeline = new Timeline((String) null, null, System.currentTimeMillis(), Timeline.Type.Calendar);
        timeline.setTitle(name);
        TaskQueue.loadQueueDefault(app()).execute(new CreateUpdateTimelineTask(timeline));
        AppRunner.waitFor(() -> findLocal(timeline.getTitle()) != null);
        return findLocal(timeline.getTitle());
    }

    private static Timeline findLocal(String title)
    {
        // A linear scan over the timelines found on the current install's storage, matched on the
        // full title. Returns null when none matches, which createTimeline waits on.
        for (Timeline t : AbstractFSTask.findTimelines(app()))
        {
            if (t.getTitle().equals(title))
            {
                return t;
            }
        }
        return null;
    }

    /** Records one second of the video for a day, as the clipper does. */
    private static File record(Timeline timeline, Day day, File video) throws Exception
    {
        // Clips 0 to 1000 ms of the video for the day. The work is done by a DayClipMakerTask on
        // the clipper queue, so the method returns only when none is left queued.
        AbstractClipMakerTask.runVideoClippingTask(app(), video.getPath(), 0, 1000, timeline, day, 0);
        AppRunner.waitFor(() -> !TaskQueueHelper.hasTasksOfType(AbstractClipMakerTask.loadClipperQueue(app()), DayClipMakerTask.class));
        // makeFileName gives the day's folder name; for DAY_1 the first test expects 20240301.
        File clip = new File(timeline.getDirectoryPath(), DayClipMakerTask.makeFileName(day) + "/clip.mp4");
        assertTrue(clip.isFile());
        return clip;
    }

    /** Schedules the forced job as Settings' "Sync now" does and starts it as the system would. */
    private static SyncService startSync()
    {
        // forceSync puts a JOB_ID_FORCED job on the scheduler. params() takes it off again, and
        // onStartJob must return true, meaning the work goes on after it returns.
        SyncService.forceSync(app());
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        assertTrue(service.onStartJob(params(SyncService.JOB_ID_FORCED)));
        return service;
    }

    /** Takes a pending job off the scheduler and gives the parameters the system starts it with. */
    private static JobParameters params(int jobId)
    {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // If no job with this id is pending, job is null and getExtras throws
        // NullPointerException.
        JobInfo job = scheduler.getPendingJob(jobId);
        // Cancels the pending job so it is not left on the scheduler for a later call to find.
        scheduler.cancel(jobId);
        // Only the job id and the scheduled extras are filled in; every other field is null, zero
        // or false.
        return new JobParameters(null, null, jobId, job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    /** One sync, until its job is finished. */
    private static void sync() throws Exception
    {
        SyncService service = startSync();
        // The job counts as finished only once the service calls jobFinished, and the shadow
        // records that call.
        AppRunner.waitFor(() -> shadowOf(service).getIsJobFinished());
        assertFalse(SyncService.isSyncRunning());
    }

    private static GoogleApiClient drive()
    {
        // A new client on every call, connected through the app's own driveConnect; the test fails
        // when that returns false.
        GoogleApiClient client = new GoogleApiClient.Builder(app()).addApi(Drive.API).build();
        assertTrue(AbstractDriveTask.driveConnect(app(), client));
        return client;
    }

    /** The Drive stand-in's store lock: holding it keeps Drive busy, as a slow network would. */
    private static Object driveLock() throws Exception
    {
        // LOCK is a private static field of LocalDriveStore, read by reflection.
        Field lock = Class.forName("com.google.android.gms.drive.LocalDriveStore").getDeclaredField("LOCK");
        lock.setAccessible(true);
        return lock.get(null);
    }

    private static Button findButton(Activity activity, String text)
    {
        List<View> views = new ArrayList<View>();
        views.add(activity.getWindow().getDecorView());
        // Breadth-first search from the decor view: the first Button whose text equals text is
        // returned, and an AssertionError is thrown when none matches.
        while (!views.isEmpty())
        {
            View view = views.remove(0);
            if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            {
                return (Button) view;
            }
            if (view instanceof ViewGroup)
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static String entry(ZipFile zip, String name) throws Exception
    {
        ZipEntry entry = zip.getEntry(name);
        assertNotNull(name, entry);
        // Reads the whole entry as UTF-8. A missing entry fails the test with its name as the
        // message.
        return new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
    }
}
