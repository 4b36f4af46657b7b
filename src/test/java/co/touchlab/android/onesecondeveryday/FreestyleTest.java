/*
 * Drives the freestyle timeline "Travel" through its screens under Robolectric and checks that
 * three records of clip order agree: the adapter's clip ids, the ids in sequence.json, and the
 * clip folders on storage. Setup stores the preferences and creates the timeline through the task
 * queue, so each test launches straight onto a visible grid. The user-step helpers (gallery add,
 * direct clipper results, drag, restart) change the grid; the reading helpers then compare it with
 * the files. Saves happen in the background, so file checks poll with AppRunner.waitFor, and
 * animations or image loading need runClock to move the main looper's clock forward.
 */
package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
import co.touchlab.android.onesecondeveryday.ui.FreestyleAdapter;
import co.touchlab.android.threading.tasks.TaskQueue;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A returning user's freestyle timeline "Travel". Clips come from test videos made with
 * ffmpeg; the grid's order is checked against sequence.json and the clip folders on storage.
 * Tests that drag run in LEGACY graphics: only there is the window's surface valid, so a platform
 * drag starts (Robolectric's window session takes it) and the test sends the drag events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreestyleTest
{
    /**
     * Holds the ffmpeg videos; a new folder is made for each test, so video() encodes again in
     * every test that uses a source.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** When "+" last opened the gallery: the fragment ignores a second tap within 1.5 s. */
    private long lastPick;

    /** A returning user on a phone with a camera, who made "Travel" on the timelines screen. */
    @Before
    public void returningUserWithTravel() throws Exception
    {
        // commit() writes synchronously, so both flags are stored before any screen reads them.
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        AppPreferences prefs = AppPreferences.getInstance(AppRunner.app());
        prefs.setShowBanner(false);
        prefs.setLastMigrationMessageId("migration-1");
        // The same folder name that travel() resolves, so launching opens this timeline.
        prefs.setLastTimelineName("time_ff_Travel");
        shadowOf(AppRunner.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Arguments are total, free and available blocks, so both storage roots report half of
        // their space as free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);

        Timeline timeline = new Timeline((String) null, "", 0, Timeline.Type.Calendar);
        timeline.setType(Timeline.Type.Freestyle);
        timeline.setTitle("Travel");
        CreateUpdateTimelineTask create = new CreateUpdateTimelineTask(timeline);
        // The task runs on the default queue; waitFor polls its success flag, so each test starts
        // only after the timeline exists.
        TaskQueue.loadQueueDefault(AppRunner.app()).execute(create);
        AppRunner.waitFor(() -> create.success);
    }

    /** Every screen is closed, so none of them stays on the event bus for the next test. */
    @After
    public void closeScreens()
    {
        for (Stage stage : Stage.values())
        {
            // Copied first because closing a screen moves it to another stage while the registry's
            // list is being iterated.
            for (Activity screen : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)))
            {
                close(screen);
            }
        }
    }

    @Test
    public void threeVideosPickedFromTheGalleryBecomeThreeClipsInOrder() throws Exception
    {
        MainActivity main = home();
        // Compiling the empty timeline only asks for clips.
        shadowOf(main).clickMenuItem(R.id.menu_choose);
        main.findViewById(R.id.freestyle_compilation_button).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.visibleTexts(main).contains(main.getString(R.string.add_some_clips)));
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.compile_section).getVisibility());
        List<String> added = new ArrayList<>();
        // Three different lavfi patterns, so the thumbnails can be told apart (checked below).
        for (String source : new String[]{"testsrc", "smptebars", "rgbtestsrc"})
        {
            added.add(addFromGallery(main, video(source)));
        }

        assertEquals(added, shown(main));
        // sequence.json is written in the background, so this polls; saved() returns null
        // mid-write and null never equals the list.
        AppRunner.waitFor(() -> added.equals(saved()));
        // Compared as sets because listFiles gives no order.
        assertEquals(new HashSet<>(added), folders());
        List<byte[]> thumbs = new ArrayList<>();
        for (String id : added)
        {
            // The clip must be a real encoded file, not an empty or stub one.
            assertTrue(new File(travel(), id + "/clip.mp4").length() > 2048);
            thumbs.add(Files.readAllBytes(new File(travel(), id + "/thumb.jpg").toPath()));
        }
        assertFalse(Arrays.equals(thumbs.get(0), thumbs.get(1)));
        assertFalse(Arrays.equals(thumbs.get(1), thumbs.get(2)));
        AppRunner.screenshot(main, new File("target/freestyle-three-clips.png"));

        // After a fresh launch the grid is rebuilt from storage, so this checks that the order was
        // saved.
        assertEquals(added, shown(restart(main)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void draggingTheLastClipToTheFrontKeepsThatOrder() throws Exception
    {
        MainActivity main = home();
        List<String> ids = clipped(main, "testsrc", "smptebars", "rgbtestsrc");

        // Moving position 2 onto position 0 turns [a, b, c] into [c, a, b].
        drag(main, cell(main, 2), cell(main, 0));

        List<String> expected = Arrays.asList(ids.get(2), ids.get(0), ids.get(1));
        assertEquals(expected, shown(main));
        AppRunner.waitFor(() -> expected.equals(saved()));
        assertEquals(expected, shown(restart(main)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void droppingOnTheCaptureButtonOrDeletingInThePlayerRemovesTheClip() throws Exception
    {
        MainActivity main = home();
        List<String> ids = clipped(main, "testsrc", "smptebars", "rgbtestsrc");

        // Dropping a clip on the capture button deletes it: [a, b, c] becomes [a, c].
        drag(main, cell(main, 1), main.getFab());
        assertEquals(Arrays.asList(ids.get(0), ids.get(2)), shown(main));

        // Playing the first clip shows a copy of its clip.mp4; the player's delete removes it.
        cell(main, 0).performClick();
        // lastStarted also drains every other queued start, so only the player is launched.
        Intent play = lastStarted(main);
        Activity player = AppRunner.start(play);
        AppRunner.waitFor(() -> player.findViewById(R.id.video_view) != null);
        File copy = new File(AppRunner.app().getExternalFilesDir("Clips"), "clip_" + ids.get(0) + ".mp4");
        assertArrayEquals(Files.readAllBytes(new File(travel(), ids.get(0) + "/clip.mp4").toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(shadowOf(player).getOptionsMenu().findItem(R.id.menu_delete).isVisible());
        shadowOf(player).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertTrue(player.isFinishing());
        // Delivers the player's result to the main screen as if the user had come back from it.
        shadowOf(main).receiveResult(play, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());

        // Clip a was deleted in the player and b by the drop, so only c remains.
        List<String> left = Arrays.asList(ids.get(2));
        assertEquals(left, shown(main));
        assertEquals(1, ((FreestyleFragment) main.getFragmentManager().findFragmentByTag("MainActivity")).getTimeline().getClipCount());
        // Both conditions are polled together because the file and the folders are updated in the
        // background.
        AppRunner.waitFor(() -> left.equals(saved()) && folders().equals(new HashSet<>(left)));
        DeletedFoldersStorage deleted = DeletedFoldersStorage.loadFromLocalFile(travel().getPath());
        // Each removed clip must be recorded in the deleted-folders list, not just have its folder
        // removed.
        assertTrue(deleted.hasItem(ids.get(0)) && deleted.hasItem(ids.get(1)));
        assertEquals(left, shown(restart(main)));
    }

    /** sequence.json changed behind the grid (as a sync does): the next save is refused and the grid shows the file. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aSaveBehindTheFileIsRefusedAndTheGridReloads() throws Exception
    {
        MainActivity main = home();
        List<String> ids = clipped(main, "testsrc", "smptebars");
        // Writes a sequence with only the second clip and a version five higher, tagged with
        // another device, as a sync would.
        int version = AbstractFSTask.parseSequenceFile(new File(travel(), "sequence.json")).getVersion();
        List<Object> synced = new ArrayList<>(Arrays.asList(new FreestyleClip(ids.get(1))));
        AbstractFSTask.updateSequenceFile(new File(travel(), "sequence.json"),
                new FreestyleSequence(synced, version + 5, "other-device"));

        // The reorder now tries to save from the grid's older version.
        drag(main, cell(main, 1), cell(main, 0));

        AppRunner.waitFor(() -> AppRunner.visibleTexts(main).contains(main.getString(R.string.freestyle_save_failed)));
        AppRunner.waitFor(() -> Arrays.asList(ids.get(1)).equals(shown(main)));
        // The file keeps the newer version, so the refused save wrote nothing.
        assertEquals(version + 5, AbstractFSTask.parseSequenceFile(new File(travel(), "sequence.json")).getVersion());
    }

    /** An unreadable sequence.json: three more tries, then the user is told and the folder is reported. */
    @Test
    public void anUnreadableSequenceIsRetriedThenReported() throws Exception
    {
        // Clearing the log first makes the counts below cover only this launch.
        AbstractFSTask.updateTextFile(new File(travel(), "sequence.json"), "{not json");
        ShadowLog.clear();
        Activity main = AppRunner.launch();

        AppRunner.waitFor(() -> "Could not load freestyle sequence".equals(ShadowToast.getTextOfLatestToast()));
        // Four failures: the first load plus the three retries.
        assertEquals(4, ShadowLog.getLogsForTag("LoadFreestyleSequenceTask").stream().filter(l -> l.msg.contains("success: false")).count());
        AppRunner.waitFor(() -> ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(l -> l.throwable != null && l.throwable.getClass().getName().endsWith("DebugFreestyleException")));
        assertTrue(ShadowLog.getLogsForTag("DebugFreestyleSequenceTask").stream().anyMatch(l -> l.msg.startsWith("time_ff_Travel/sequence.json | ")));
        // After the failure the grid stays hidden instead of showing a partial list.
        assertEquals(View.GONE, grid(main).getVisibility());
    }

    // The user's steps

    private static MainActivity home() throws Exception
    {
        // Waits until the grid exists and is visible, because the timeline loads in the
        // background.
        Activity screen = AppRunner.launch();
        assertEquals(MainActivity.class, screen.getClass());
        AppRunner.waitFor(() -> grid(screen) != null && grid(screen).getVisibility() == View.VISIBLE);
        return (MainActivity) screen;
    }

    /** "+" → gallery → the clipper, trimmed at its start → the clip in the grid with its thumbnail. */
    private String addFromGallery(MainActivity main, File video) throws Exception
    {
        // Waits until 1600 ms after the previous pick, 100 ms beyond the fragment's 1.5 s guard.
        // Example: lastPick 10000 and now 10500 means a 1100 ms sleep; on the first call lastPick
        // is 0, so the result is negative and clamps to 0.
        Thread.sleep(Math.max(0, lastPick + 1600 - System.currentTimeMillis()));
        lastPick = System.currentTimeMillis();
        // The last adapter item is the "+" cell.
        cell(main, adapter(main).getItemCount() - 1).performClick();
        Intent pick = lastStarted(main);
        // The started intent wraps the ACTION_PICK intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        AppRunner.idle();

        // The clipper is started in response to the picked video.
        Intent trim = lastStarted(main);
        Activity clipper = AppRunner.start(trim);
        ViewGroup thumbs = clipper.findViewById(R.id.timebar_thumbs);
        // The clipper must have built all eight time-bar thumbnails before trimming, which needs
        // the clock to run.
        runClock(() -> thumbs.getChildCount() == 8);
        clipper.findViewById(R.id.trim).performClick();
        assertTrue(clipper.isFinishing());
        shadowOf(main).receiveResult(trim, shadowOf(clipper).getResultCode(), shadowOf(clipper).getResultIntent());

        // A new clip is appended at the end of the grid.
        List<String> shown = shown(main);
        String id = shown.get(shown.size() - 1);
        waitForClip(main, id);
        return id;
    }

    /** The clipper's answers for these videos, as the grid gets them. */
    private List<String> clipped(MainActivity main, String... sources) throws Exception
    {
        FreestyleFragment fragment = (FreestyleFragment) main.getFragmentManager().findFragmentById(R.id.container);
        for (String source : sources)
        {
            // Skips the gallery and the clipper: each call hands the fragment what the clipper
            // would return, a 1000 ms clip from position 0 with no rotation.
            fragment.onActivityResult(4, Activity.RESULT_OK, new Intent()
                    .putExtra("extra_source_video_path", video(source).getPath())
                    .putExtra("extra_source_video_position", 0)
                    .putExtra("extra_clip_length", 1000)
                    .putExtra("extra_rotation", 0));
        }
        // Ids are read after all results are delivered, then each clip is awaited in turn.
        List<String> ids = shown(main);
        for (String id : ids)
        {
            waitForClip(main, id);
        }
        return ids;
    }

    /** Until the clip's folder has its thumbnail and the grid shows it (Picasso's delivery needs the clock). */
    private static void waitForClip(MainActivity main, String id) throws Exception
    {
        runClock(() -> {
            // The holder is null while the position has no laid-out view, and the condition then
            // stays false.
            RecyclerView.ViewHolder holder = grid(main).findViewHolderForAdapterPosition(shown(main).indexOf(id));
            View cell = holder == null ? null : holder.itemView;
            // Ready only when the thumbnail file exists, the progress view is gone and the image
            // view has a drawable.
            return cell != null && new File(travel(), id + "/thumb.jpg").exists() && cell.findViewById(R.id.progress).getVisibility() == View.GONE
                    && ((android.widget.ImageView) cell.findViewById(R.id.cal_thumbnail)).getDrawable() != null;
        });
    }

    /** A long press on the cell, then the finger moves over the target and lifts there. */
    private static void drag(Activity main, View from, View to) throws Exception
    {
        RecyclerView grid = grid(main);
        // center() gives window coordinates, but touch events go to the grid, so the grid's offset
        // is subtracted: a cell center at (300, 500) in a grid at (0, 200) becomes (300, 300).
        float[] start = center(from);
        int[] gridAt = new int[2];
        grid.getLocationInWindow(gridAt);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start[0] - gridAt[0], start[1] - gridAt[1], 0));
        // Moving the clock past the long-press timeout fires the long press; the extra 100 ms is a
        // margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertNotEquals("drag started", RecyclerView.NO_ID, adapter(main).getDraggingId());
        // Cancelling ends the touch stream; from here the drag arrives only as drag events through
        // the decor view.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, start[0] - gridAt[0], start[1] - gridAt[1], 0));

        float[] end = center(to);
        dragEvent(main, DragEvent.ACTION_DRAG_STARTED, start);
        // The idle between location and drop lets the grid react to the hovered cell before the
        // drop.
        dragEvent(main, DragEvent.ACTION_DRAG_LOCATION, end);
        AppRunner.idle();
        dragEvent(main, DragEvent.ACTION_DROP, end);
        dragEvent(main, DragEvent.ACTION_DRAG_ENDED, end);
        AppRunner.idle();
    }

    private static void dragEvent(Activity main, int action, float[] at)
    {
        // The local state carries the adapter's dragging id, as the platform drag would.
        main.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(action).setX(at[0]).setY(at[1]).setLocalState(adapter(main).getDraggingId()).build());
    }

    private static float[] center(View view)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Example: a 180×240 view at (100, 200) has its center at (190, 320).
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** The app's process ends and the user starts it again from the launcher. */
    private static MainActivity restart(MainActivity main) throws Exception
    {
        // Closing runs the full teardown, so home() launches a new screen that has to load from
        // storage.
        close(main);
        return home();
    }

    private static void close(Activity screen)
    {
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(screen);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The lifecycle is walked down from the current stage. A RESUMED screen is paused, stopped
        // and destroyed; a CREATED or STOPPED one is only destroyed; a DESTROYED one is left
        // alone.
        if (stage == Stage.RESUMED)
        {
            instrumentation.callActivityOnPause(screen);
        }
        if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED || stage == Stage.RESTARTED)
        {
            instrumentation.callActivityOnStop(screen);
        }
        if (stage != Stage.DESTROYED)
        {
            instrumentation.callActivityOnDestroy(screen);
        }
        AppRunner.idle();
    }

    // What the user and the storage show

    private static RecyclerView grid(Activity main)
    {
        return main.findViewById(R.id.recycler);
    }

    private static FreestyleAdapter adapter(Activity main)
    {
        return (FreestyleAdapter) grid(main).getAdapter();
    }

    /** The grid's cell at this position. */
    private static View cell(Activity main, int position)
    {
        // The position must already have a laid-out view holder.
        return grid(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clip ids in the order the grid shows them. */
    private static List<String> shown(Activity main)
    {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter(main).getItemCount(); i++)
        {
            Object item = adapter(main).getItem(i);
            // Items that are not clips, such as the "+" cell, are skipped.
            if (item instanceof FreestyleClip)
            {
                ids.add(((FreestyleClip) item).getClipId());
            }
        }
        return ids;
    }

    private static File travel()
    {
        return new File(AbstractFSTask.getAppFolder(AppRunner.app()), "time_ff_Travel");
    }

    /** The clip ids in sequence.json; null while the app is writing it. */
    private static List<String> saved() throws Exception
    {
        // Returns null while the file is being written; callers compare inside waitFor, so a null
        // simply means "not yet".
        FreestyleSequence sequence = AbstractFSTask.parseSequenceFile(new File(travel(), "sequence.json"));
        if (sequence == null)
        {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (FreestyleClip clip : sequence.getSequence())
        {
            ids.add(clip.getClipId());
        }
        return ids;
    }

    private static HashSet<String> folders()
    {
        HashSet<String> names = new HashSet<>();
        // Only directories count, so sequence.json and other files at the top level are left out.
        for (File file : travel().listFiles(File::isDirectory))
        {
            names.add(file.getName());
        }
        return names;
    }

    private static Intent lastStarted(Activity activity)
    {
        // The most recent start comes first; older ones are dropped, so AppRunner.follow won't see them.
        Intent last = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Drains both the for-result starts and the plain starts on the application, idling
        // between rounds, so stale intents don't reach later steps.
        while (shadowOf(activity).getNextStartedActivityForResult() != null || shadowOf(AppRunner.app()).getNextStartedActivity() != null)
        {
            AppRunner.idle();
        }
        return last;
    }

    /** Lets the clock run (for the player, Picasso) until the condition holds. */
    private static void runClock(Callable<Boolean> condition) throws Exception
    {
        // Up to 600 rounds of 100 ms on the main looper (60 s of virtual time). The 20 ms real
        // sleep gives background threads time to finish their work.
        for (int i = 0; i < 600 && !condition.call(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold when the rounds run out.
        assertTrue(condition.call());
    }

    /** Three seconds of an ffmpeg test source with a tone. */
    private File video(String source) throws Exception
    {
        // Named by the source, so calling it again in the same test reuses the encoded file.
        File out = new File(tmp.getRoot(), source + ".mp4");
        if (!out.exists())
        {
            // A 3 s lavfi pattern at 320×240 and 30 fps with a 3 s sine tone, encoded as H.264 in
            // yuv420p with AAC audio; -shortest ends the file with the shorter stream. ffmpeg must
            // be on the PATH.
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", source + "=d=3:s=320x240:r=30",
                    "-f", "lavfi", "-i", "sine=d=3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", out.getPath())
                    .inheritIO().start();
            // A non-zero exit code means no usable video was made, so the test fails here.
            assertEquals(0, p.waitFor());
        }
        return out;
    }
}
