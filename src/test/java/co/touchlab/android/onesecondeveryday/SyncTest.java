package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Environment;

import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.DayClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Drive sync between two installs that share one Drive folder.
 * <p>
 * The two installs: the Drive stand-in keeps its files in gms.drive.dir (one folder for the whole
 * test, same account), and each install keeps its timelines under its own external storage root
 * (the app folder is Environment.getExternalStorageDirectory()/.1second). Switching that root with
 * ShadowEnvironment switches installs: everything sync reads and writes on the device side (timeline
 * folders, clip folders, folder_id markers, dfstorage.json) lives there. Preferences stay shared;
 * sync keeps only its last-sync time and a device id label in them.
 * <p>
 * A sync runs as the system would run the forced job that Settings' "Sync now" schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
    private static final Day DAY_1 = new Day(2024, 3, 1);
    private static final Day DAY_2 = new Day(2024, 3, 2);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File installA;
    private File installB;
    private String oldDriveDir;

    @Before
    public void setUp() throws Exception
    {
        oldDriveDir = System.getProperty("gms.drive.dir");
        System.setProperty("gms.drive.dir", tmp.newFolder("drive").getPath());
        installA = tmp.newFolder("installA");
        installB = tmp.newFolder("installB");
    }

    @After
    public void tearDown()
    {
        if (oldDriveDir != null)
        {
            System.setProperty("gms.drive.dir", oldDriveDir);
        }
    }

    private static Context app()
    {
        return AppRunner.app();
    }

    private static void use(File install)
    {
        ShadowEnvironment.setExternalStorageDirectory(install.toPath());
    }

    /** A short test video made by ffmpeg from one of its built-in sources. */
    private File video(String source) throws Exception
    {
        File out = new File(tmp.getRoot(), source.replaceAll("[^a-z]", "") + System.nanoTime() + ".mp4");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", source + "=s=320x240:r=30", "-t", "2",
                "-pix_fmt", "yuv420p", out.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return out;
    }

    /** Creates a calendar timeline as the timelines screen does. */
    private Timeline createTimeline(String name) throws Exception
    {
        Timeline timeline = new Timeline((String) null, null, System.currentTimeMillis(), Timeline.Type.Calendar);
        timeline.setTitle(name);
        TaskQueue.loadQueueDefault(app()).execute(new CreateUpdateTimelineTask(timeline));
        AppRunner.waitFor(() -> findLocal(timeline.getTitle()) != null);
        return findLocal(timeline.getTitle());
    }

    private static Timeline findLocal(String title)
    {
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
        AbstractClipMakerTask.runVideoClippingTask(app(), video.getPath(), 0, 1000, timeline, day, 0);
        AppRunner.waitFor(() -> !TaskQueueHelper.hasTasksOfType(AbstractClipMakerTask.loadClipperQueue(app()), DayClipMakerTask.class));
        File clip = new File(timeline.getDirectoryPath(), DayClipMakerTask.makeFileName(day) + "/clip.mp4");
        assertTrue(clip.isFile());
        return clip;
    }

    /** Runs the forced sync job the way the system runs a scheduled job, until it is finished. */
    private static SyncService sync() throws Exception
    {
        SyncService.forceSync(app());
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(SyncService.JOB_ID_FORCED);
        scheduler.cancel(job.getId());
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        assertTrue(service.onStartJob(params));
        AppRunner.waitFor(() -> shadowOf(service).getIsJobFinished());
        assertFalse(SyncService.isSyncRunning());
        return service;
    }

    private static GoogleApiClient drive()
    {
        GoogleApiClient client = new GoogleApiClient.Builder(app()).addApi(Drive.API).build();
        assertTrue(AbstractDriveTask.driveConnect(app(), client));
        return client;
    }

    @Test
    public void dailyWithTwoDaysGoesUpFromAAndComesDownOnB() throws Exception
    {
        long t0 = System.currentTimeMillis();
        use(installA);
        Timeline daily = createTimeline("Daily");
        File video = video("testsrc");
        File clip1 = record(daily, DAY_1, video);
        System.out.println("TIMING clip1 " + (System.currentTimeMillis() - t0));
        File clip2 = record(daily, DAY_2, video);
        System.out.println("TIMING clip2 " + (System.currentTimeMillis() - t0));
        sync();
        System.out.println("TIMING sync " + (System.currentTimeMillis() - t0));

        GoogleApiClient client = drive();
        List<Timeline> remote = AbstractDriveTask.findTimelines(client);
        assertEquals(1, remote.size());
        assertEquals("time_cc_Daily", remote.get(0).getTitle());
        List<DayShell> days = AbstractDriveTask.findDayShellsInTimeline(client, remote.get(0));
        assertEquals(2, days.size());
        for (DayShell day : days)
        {
            AbstractDriveTask.MetadataCopy clip = AbstractDriveTask.findFileMetadata(client, day.remoteFolderID.asDriveFolder(), "clip.mp4");
            assertNotNull(clip);
            File local = new File(daily.getDirectoryPath(), day.dayTitle);
            assertEquals(new File(local, "clip.mp4").length(), clip.size);
            assertEquals(FileCustomPropertiesManager.getProperty(local, "folder_id"),
                    FileCustomPropertiesManager.getDriveProperty(client, day.remoteFolderID.asDriveFolder(), "folder_id"));
        }
        assertTrue(AppPreferences_lastSync() > 0);

        use(installB);
        assertEquals(0, AbstractFSTask.findTimelines(app()).size());
        sync();
        System.out.println("TIMING syncB " + (System.currentTimeMillis() - t0));
        Timeline onB = findLocal("time_cc_Daily");
        assertNotNull(onB);
        assertArrayEquals(Files.readAllBytes(clip1.toPath()), Files.readAllBytes(new File(onB.getDirectoryPath(), "20240301/clip.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(clip2.toPath()), Files.readAllBytes(new File(onB.getDirectoryPath(), "20240302/clip.mp4").toPath()));
    }

    private static long AppPreferences_lastSync()
    {
        return co.touchlab.android.onesecondeveryday.data.AppPreferences.getInstance(app()).getLastSyncTime();
    }
}
