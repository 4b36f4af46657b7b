/*
 * Drives the app through Robolectric to turn clips into compilation movies, then checks what the
 * app does with those movies. Each test first builds clip files with the ffmpeg helpers of
 * DayClipTest, either in calendar day folders through clipOn or in freestyle clip folders through
 * clip. It then starts the compile from the home menu and waits with play, which advances the main
 * looper while background work goes on. Results are checked on disk through theMovie, with ffprobe
 * frame counts, pixel sampling in assertDatesDrawn and the ffmpeg trace read by assertCaptions,
 * and also in the media store, notifications and started intents. returningUser prepares
 * preferences, storage state and free space before every test, and leave clears the system
 * property and the bus.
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
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.ffmpeg.FFMPEGWrapper;
import co.touchlab.android.onesecondeveryday.helper.CompilationsManager;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.AbstractCompilationTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.CalendarCompilationTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.CompileProgressEvent;
import co.touchlab.android.onesecondeveryday.tasks.compile.CompileVideos;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import mediastore.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * A timeline becomes a movie from the home compile bar; the movie is listed, played,
 * shared, rated and deleted. Clips are one-second videos made with ffmpeg and put where the clipper
 * leaves them: <timeline>/<yyyymmdd>/clip.mp4 for a calendar day, <timeline>/<clip id>/clip.mp4 and
 * sequence.json for a freestyle timeline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompilationsTest
{
    /**
     * Gives each test its own temporary folder, removed afterwards; only the list, play, share and
     * delete test writes to it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A returning user of a phone with room to spare and mounted shared storage. */
    @Before
    public void returningUser()
    {
        // Starts each test on a new event bus, so a subscriber registered by an earlier test, such
        // as a Progress, gets no events here.
        AppRunner.freshEventBus();
        // Clears crouton messages left queued by an earlier test, so the on-screen text checks see
        // only this test's messages.
        Crouton.cancelAllCroutons();
        // Points the migration message URL at loopback port 1; leave clears the property so it
        // does not reach other test classes.
        System.setProperty("migration.message.url", "http://127.0.0.1:1/none");
        // Robolectric's own media store refuses the _data column of the app's rows.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Marks the tutorial as seen and the privacy terms as agreed; commit writes synchronously,
        // so the values are in place before any activity reads them.
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        AppPreferences preferences = AppPreferences.getInstance(AppRunner.app());
        preferences.setLastMigrationMessageId("migration-1");
        preferences.setShowBanner(false);
        // Shared storage must read as mounted, because the movie is written to the public
        // Movies/1SE folder that theMovie lists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are block count, free blocks and available blocks, so half of each volume
        // is free; tooLittleRoomMakesNoMovie overrides the data volume with only 10 free blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @After
    public void leave()
    {
        System.clearProperty("migration.message.url");
        AppRunner.freshEventBus();
    }

    /**
     * Compiles the month from the compile bar, then follows the movie into the media store, the
     * completion notification and both of its actions.
     */
    @Test
    public void monthOfThreeClipsBecomesOneMovieWithEachDateAndItsNotification() throws Exception
    {
        MainActivity main = AppRunner.calendarHome();
        Timeline timeline = AppRunner.calendar(main).getTimeline();
        // Clips 20, 9 and 1 days back all lie inside the month range from 31 days back to today,
        // so all three go into the movie.
        List<Day> days = Arrays.asList(clipOn(timeline, 20), clipOn(timeline, 9), clipOn(timeline, 1));
        Progress progress = new Progress();
        // Registered before the compile starts, so the count covers every progress event and
        // onEvent can see the compiling notification while it is up.
        EventBusExt.getDefault().register(progress);

        shadowOf(main).clickMenuItem(R.id.menu_choose);
        main.findViewById(R.id.month_button).performClick();
        // The expected title comes from the same buildTitle the app uses, over the range ending
        // today; it is the media-store title and part of the file name.
        String title = CompilationsManager.buildTitle(DayHelper.calToInt(daysBack(31)), DayHelper.calToInt(daysBack(0)));
        // While it is being made, the compilations screen says so.
        Activity list = AppRunner.start(CompilationsActivity.getIntent(main, timeline, false, false));
        play(() -> AppRunner.visibleTexts(list).contains(list.getString(R.string.mashing_your_seconds_title, title)));
        play(() -> ShadowToast.showedToast(main.getString(R.string.compilation_completed)));

        // One movie: three seconds of clips, each with its date, then the five-second end clip.
        File movie = theMovie();
        // The file name joins the timeline's folder name, time_cc_My Life, with the range title.
        assertEquals("time_cc_My Life_" + title + ".mp4", movie.getName());
        // At 30 frames per second, three one-second clips give 90 frames and the five-second end
        // clip gives 150, so 240 frames and 8.0 seconds in all.
        assertEquals("240", DayClipTest.ffprobe(movie, "stream=nb_frames", "v"));
        assertEquals(8.0, Double.parseDouble(DayClipTest.ffprobe(movie, "format=duration", "v")), 0.1);
        // Samples seconds 0 to 2, which are the three dated clips; the end clip is not checked.
        assertDatesDrawn(movie, 3);
        assertCaptions(days);
        // notified is set only by an event that arrived while the compiling notification was
        // showing.
        assertTrue(progress.events > 0 && progress.notified);

        // Its media-store row, and the done notification whose Rate and Share open the player.
        Cursor row = main.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "category", "_data", "duration"}, "artist = ?", new String[]{"1SE"}, null);
        // The query filters on artist 1SE, so the first row is the saved movie; its duration is in
        // milliseconds, 8000 for the 8-second movie.
        assertTrue(row.moveToFirst());
        assertEquals(Arrays.asList(title, "time_cc_My Life", movie.getPath(), "8000"),
                Arrays.asList(row.getString(1), row.getString(2), row.getString(3), row.getString(4)));
        // The row's _id appended to the external video URI gives the content URI that both
        // notification actions must carry.
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getString(0));
        row.close();
        Notification done = shadowOf((NotificationManager) main.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getNotification(AbstractCompilationTask.COMPILATION_COMPLETE_NOTIFICATION);
        assertEquals(main.getString(R.string.compilation_complete), done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.rate_1se), done.actions[0].title);
        assertEquals(main.getString(R.string.share), done.actions[1].title);
        // Each action's PendingIntent is unpacked to the Intent it would send.
        Intent rate = shadowOf(done.actions[0].actionIntent).getSavedIntent();
        Intent share = shadowOf(done.actions[1].actionIntent).getSavedIntent();
        assertEquals(uri, rate.getData());
        assertEquals(uri, share.getData());

        // Rate opens the player and then the store page, once; Share opens the player's share.
        AppRunner.start(rate);
        // Polls started activities until the store page intent appears; after that,
        // isShowingReminder must be false.
        started(next -> "market://details?id=co.touchlab.android.onesecondeveryday".equals(next.getDataString()));
        assertFalse(AppPreferences.getInstance(main).isShowingReminder());
        AppRunner.start(share);
        assertSharesTheMovie(shadowOf(AppRunner.app()).getNextStartedActivity(), movie);
    }

    /**
     * The range from 6 to 4 days back holds three clips; the first is damaged and must be left
     * out, while the other two keep their dates.
     */
    @Test
    public void customRangeLeavesOutABrokenClipAndKeepsEveryOtherDate() throws Exception
    {
        MainActivity main = AppRunner.calendarHome();
        Timeline timeline = AppRunner.calendar(main).getTimeline();
        Day broken = clipOn(timeline, 6);
        // A clip cut short (an interrupted copy): it can't go into the movie.
        File brokenClip = new File(timeline.getDirectoryPath(), DayHelper.fromDay(broken) + "/clip.mp4");
        // Keeps only the first 1000 bytes of the clip, so the file exists but cannot be decoded in
        // full.
        Files.write(brokenClip.toPath(), Arrays.copyOf(Files.readAllBytes(brokenClip.toPath()), 1000));
        List<Day> good = Arrays.asList(clipOn(timeline, 5), clipOn(timeline, 4));

        // Custom: pick the start day, then the end day in the calendar, then confirm.
        shadowOf(main).clickMenuItem(R.id.menu_choose);
        main.findViewById(R.id.custom_button).performClick();
        GridView grid = AppRunner.calendar(main).getView().findViewById(android.R.id.list);
        // Cells load asynchronously, so both the start cell and the end cell must have their day
        // loaded before their positions can be clicked.
        AppRunner.waitFor(() -> position(grid, broken) >= 0 && position(grid, good.get(1)) >= 0);
        AppRunner.idle();
        // The first click sets the range start, 6 days back, and the second sets the end, 4 days
        // back; idling between the clicks lets each selection settle.
        grid.performItemClick(null, position(grid, broken), 0);
        AppRunner.idle();
        grid.performItemClick(null, position(grid, good.get(1)), 0);
        AppRunner.idle();
        // The confirm button is looked up in the window's decor view, not in the calendar
        // fragment's view.
        main.getWindow().getDecorView().findViewById(R.id.button).performClick();
        play(() -> ShadowToast.showedToast(main.getString(R.string.compilation_completed)));

        File movie = theMovie();
        // The two good clips give 60 frames and the end clip gives 150, making 210, so the broken
        // clip added no frames.
        assertEquals("210", DayClipTest.ffprobe(movie, "stream=nb_frames", "v"));
        // Only the two good days need a captioned command in the trace.
        assertCaptions(good);
    }

    @Test
    public void monthWithoutClipsEndsInTheNoClipsMessage() throws Exception
    {
        MainActivity main = AppRunner.calendarHome();

        shadowOf(main).clickMenuItem(R.id.menu_choose);
        main.findViewById(R.id.month_button).performClick();

        // With no clip in the month, the home screen shows the no-clips text.
        play(() -> AppRunner.visibleTexts(main).contains(main.getString(R.string.no_clips_compilations)));
        // listFiles returns null when the Movies/1SE folder does not exist, so not even the movie
        // folder was created.
        assertNull(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "1SE").listFiles());
        assertNull(shadowOf((NotificationManager) main.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getNotification(AbstractCompilationTask.COMPILATION_COMPLETE_NOTIFICATION));
    }

    @Test
    public void tooLittleRoomMakesNoMovie() throws Exception
    {
        MainActivity main = AppRunner.calendarHome();
        clipOn(AppRunner.calendar(main).getTimeline(), 1);
        // Now only 10 of the 100000 blocks on the data volume are free, against 50000 in the
        // setup.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 10, 10);

        shadowOf(main).clickMenuItem(R.id.menu_choose);
        main.findViewById(R.id.year_button).performClick();
        AppRunner.idle();

        // The refusal shows as the not-enough-storage dialog, found by its class-name tag, and no
        // calendar compilation task is put on the clipper queue.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(NotEnoughStorageDialogFragment.class.getName()));
        assertFalse(TaskQueueHelper.hasTasksOfType(AbstractClipMakerTask.loadClipperQueue(main), CalendarCompilationTask.class));
    }

    @Test
    public void freestyleTimelineBecomesAMovieWithoutDatesShownInCompilations() throws Exception
    {
        // A freestyle timeline with no id yet; once the create task succeeds, its folder is
        // time_ff_Trips under the app folder.
        Timeline timeline = new Timeline((String) null, "", 0, Timeline.Type.Freestyle);
        timeline.setTitle("Trips");
        CreateUpdateTimelineTask create = new CreateUpdateTimelineTask(timeline);
        TaskQueue.loadQueueDefault(AppRunner.app()).execute(create);
        AppRunner.waitFor(() -> create.success);
        File folder = new File(AbstractFSTask.getAppFolder(AppRunner.app()), "time_ff_Trips");
        List<FreestyleClip> clips = Arrays.asList(new FreestyleClip("one"), new FreestyleClip("two"));
        for (FreestyleClip clip : clips)
        {
            clip(new File(folder, clip.getClipId()));
        }
        // Each clip sits in a folder named by its clip id, and sequence.json lists both ids in
        // that order.
        AbstractFSTask.updateSequenceFile(new File(folder, "sequence.json"), new FreestyleSequence(1, "device", clips));
        // Storing the folder name as the last timeline makes the launched home open this timeline
        // in a FreestyleFragment.
        AppPreferences.getInstance(AppRunner.app()).setLastTimelineName("time_ff_Trips");
        MainActivity main = (MainActivity) AppRunner.launch();
        AppRunner.waitFor(() -> main.getFragmentManager().findFragmentByTag("MainActivity") instanceof FreestyleFragment);
        FreestyleFragment fragment = (FreestyleFragment) main.getFragmentManager().findFragmentByTag("MainActivity");
        // The compile starts only after the fragment has read both entries from the sequence.
        AppRunner.waitFor(() -> fragment.getSequence().getSequence().size() == 2);

        shadowOf(main).clickMenuItem(R.id.menu_choose);
        main.findViewById(R.id.freestyle_compilation_button).performClick();
        AppRunner.idle();
        // The compile section must be visible right after the compile starts.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.compile_section).getVisibility());

        // When it is done the compilations screen opens with the movie: two clips and the end clip.
        Activity list = AppRunner.start(started(next -> next.getComponent() != null
                && CompilationsActivity.class.getName().equals(next.getComponent().getClassName())));
        play(() -> AppRunner.visibleTexts(list).contains("Trips"));
        File movie = theMovie();
        // Two clips give 60 frames and the end clip gives 150, making 210.
        assertEquals("210", DayClipTest.ffprobe(movie, "stream=nb_frames", "v"));
        // No traced ffmpeg command uses drawtext, so the freestyle clips get no date.
        assertFalse(Files.readString(FFMPEGWrapper.getTraceFile(main).toPath()).contains("drawtext"));
    }

    @Test
    public void aMovieIsListedPlaysSharesAsAVideoAndIsGoneAfterDelete() throws Exception
    {
        MainActivity main = AppRunner.calendarHome();
        Timeline timeline = AppRunner.calendar(main).getTimeline();
        File made = tmp.newFile("made.mp4");
        // A 4-second 1280x720 test pattern with a tone, saved as a compilation with a duration of
        // 4, which the list shows as 0:04.
        DayClipTest.ffmpeg("-f", "lavfi", "-i", "testsrc=d=4:s=1280x720:r=30", "-f", "lavfi", "-i", "sine=d=4",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", made.getPath());
        File movie = new File(CompilationsManager.saveCompilation(made, main, timeline, "Nov 1, 2026 - Dec 1, 2026", 4).fileAbsPath);

        Activity list = AppRunner.start(CompilationsActivity.getIntent(main, timeline, false, false));
        ListView rows = list.findViewById(R.id.comp_list);
        // A row counts as shown only once its thumbnail drawable has loaded.
        play(() -> rows.getChildCount() == 1
                && ((ImageView) rows.getChildAt(0).findViewById(R.id.comp_thumbnail)).getDrawable() != null);
        assertTrue(AppRunner.visibleTexts(list).containsAll(Arrays.asList("Nov 1, 2026 - Dec 1, 2026", "My Life", "0:04")));

        // A tap plays it.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Activity player = AppRunner.start(shadowOf(AppRunner.app()).getNextStartedActivity());
        VideoView video = player.findViewById(R.id.video_view);
        ((ViewGroup) player.findViewById(R.id.video_controller)).getChildAt(0).performClick();
        // The first child of the video controller, clicked above, starts playback.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(shadowOf(player).getOptionsMenu().findItem(R.id.menu_share).isVisible());
        shadowOf(player).clickMenuItem(R.id.menu_share);
        assertSharesTheMovie(shadowOf(player).getNextStartedActivity(), movie);

        // A long press shows the bin; the bin asks, and the movie goes.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        AppRunner.idle();
        rows.getChildAt(0).findViewById(R.id.comp_trash).performClick();
        AppRunner.idle();
        // The confirmation is a DialogFragment tagged dialog, and its positive button deletes the
        // movie.
        DialogFragment ask = (DialogFragment) list.getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(() -> rows.getChildCount() == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.comp_empty).getVisibility());
        assertFalse(movie.exists());
    }

    /** Counts the progress the compilation reports, and whether its notification showed by then. */
    public static class Progress
    {
        int events;
        /**
         * Stays true once set, even if the notification is later replaced or removed, because
         * onEvent only ORs into it.
         */
        boolean notified;

        /**
         * The bus calls this for each progress event; it reads the notification under
         * CompileVideos.NOTIFICATION_ID at that moment and needs its title to be the compiling
         * text.
         */
        public void onEvent(CompileProgressEvent event)
        {
            events++;
            Notification shown = shadowOf((NotificationManager) AppRunner.app().getSystemService(Activity.NOTIFICATION_SERVICE))
                    .getNotification(CompileVideos.NOTIFICATION_ID);
            notified |= shown != null && AppRunner.app().getString(R.string.compiling_a_video)
                    .equals(shown.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    /** The share chooser offers the movie as a video file. */
    private static void assertSharesTheMovie(Intent chooser, File movie) throws Exception
    {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // Opening the EXTRA_STREAM URI through the content resolver shows that it resolves to the
        // movie's own bytes, not merely names the movie.
        try (InputStream in = AppRunner.app().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)))
        {
            assertArrayEquals(Files.readAllBytes(movie.toPath()), in.readAllBytes());
        }
    }

    private static Calendar daysBack(int days)
    {
        // The current time minus the given number of days on the local calendar; 0 gives now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return cal;
    }

    /** A one-second clip, black with a tone, in the folder of the day that many days back. */
    private static Day clipOn(Timeline timeline, int daysBack) throws Exception
    {
        // Builds the Day from the date's int form; the clip's folder is named by
        // DayHelper.fromDay, the yyyymmdd form.
        Day day = DayHelper.fromInt(DayHelper.calToInt(daysBack(daysBack)));
        clip(new File(timeline.getDirectoryPath(), DayHelper.fromDay(day)));
        return day;
    }

    private static void clip(File folder) throws Exception
    {
        // mkdirs also creates the timeline folder if it is missing.
        folder.mkdirs();
        // One second at 30 frames per second, 1280x720, black, with a 440 Hz sine; -shortest ends
        // the file with the shorter stream.
        DayClipTest.ffmpeg("-f", "lavfi", "-i", "color=c=black:s=1280x720:d=1:r=30", "-f", "lavfi", "-i", "sine=f=440:d=1",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", new File(folder, "clip.mp4").getPath());
    }

    /** The only movie in the shared Movies/1SE folder. */
    private static File theMovie()
    {
        File[] movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "1SE").listFiles();
        // Fails unless the folder holds exactly one file; a missing folder gives a null array and
        // also fails here.
        assertEquals(1, movies.length);
        return movies[0];
    }

    /**
     * Each of the first seconds of the (black) clips has light text where the date goes, in the
     * bottom left.
     */
    private static void assertDatesDrawn(File movie, int seconds) throws Exception
    {
        // Scaled to 192x108 with one gray byte per pixel, each frame takes 20736 bytes of the raw
        // output.
        byte[] frames = DayClipTest.ffmpeg("-i", movie.getPath(), "-vf", "scale=192:108", "-f", "rawvideo", "-pix_fmt", "gray", "-");
        for (int second = 0; second < seconds; second++)
        {
            // Takes the middle frame of each second, so second 1 is frame 45, starting at byte 45
            // * 20736 = 933120.
            int frame = (second * 30 + 15) * 192 * 108;
            int lit = 0;
            // The window is rows 80 to 99 and columns 15 to 109, 1900 pixels near the bottom left;
            // a pixel brighter than 100 counts as lit.
            for (int y = 80; y < 100; y++)
            {
                for (int x = 15; x < 110; x++)
                {
                    lit += (frames[frame + y * 192 + x] & 0xff) > 100 ? 1 : 0;
                }
            }
            // More than 40 lit pixels on a black clip means text was drawn; the message names the
            // second and its count.
            assertTrue("second " + second + ": " + lit, lit > 40);
        }
    }

    /** The ffmpeg command that prepared each day's clip drew that day's date. */
    private static void assertCaptions(List<Day> days) throws Exception
    {
        // Reads the trace written by FFMPEGWrapper and splits it into one block per Command:
        // entry.
        String trace = Files.readString(FFMPEGWrapper.getTraceFile(AppRunner.app()).toPath());
        for (Day day : days)
        {
            String command = null;
            for (String block : trace.split("Command:"))
            {
                // The last block that names the day's clip_yyyymmdd.mp4 wins, and the text before
                // output: is that block's command; a matching block must contain output:.
                if (block.contains("clip_" + DayHelper.fromDay(day) + ".mp4"))
                {
                    command = block.substring(0, block.indexOf("output:"));
                }
            }
            assertNotNull(command);
            // The caption must be the day's generateSubtitle text, quoted as text='...'.
            assertTrue(command, command.contains("text='" + day.generateSubtitle() + "'"));
        }
    }

    /** Adapter position of the day in the calendar once its cell is loaded, else -1. */
    private static int position(GridView grid, Day day)
    {
        // Returns the first cell with the day's id whose dayLoaded is set; a cell that has not
        // loaded yet counts as absent.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
        {
            DayShell shell = (DayShell) grid.getAdapter().getItem(i);
            if (shell.getId() == day.getId() && shell.dayLoaded != null)
            {
                return i;
            }
        }
        return -1;
    }

    /** Lets the clock run until the app starts an activity that is wanted, and returns its intent. */
    private static Intent started(Predicate<Intent> wanted) throws Exception
    {
        // The one-element array lets the lambda keep a match across polls.
        Intent[] found = new Intent[1];
        play(() ->
        {
            // Each poll takes and consumes one started intent; intents that do not match are
            // dropped, and a match, once found, is kept.
            Intent next = shadowOf(AppRunner.app()).getNextStartedActivity();
            found[0] = next != null && wanted.test(next) ? next : found[0];
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets the clock run (messages on screen, delayed posts) while background work goes on. */
    private static void play(Callable<Boolean> condition) throws Exception
    {
        // The condition is checked before the clock runs, so a condition that already holds
        // returns at once.
        boolean held = condition.call();
        // Up to 1500 rounds of 100 ms on the main looper plus a real 20 ms sleep each: 150
        // simulated seconds and at least 30 real ones for background threads.
        for (int i = 0; i < 1500 && !held; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            held = condition.call();
        }
        assertTrue(held);
    }
}
