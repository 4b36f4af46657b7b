package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.widget.CustomVideoView;
import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * A day's clip: a returning user records a video from the home screen, picks the second to keep in
 * the clipper and trims it into today's folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class DayClipTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Screens of earlier tests are never destroyed: a fresh bus keeps them from answering events,
     * and their messages leave the queue of messages on screen. The preferences object is kept for
     * the process; each test has a new application.
     */
    @Before
    public void freshScreens()
    {
        AppRunner.freshEventBus();
        Crouton.cancelAllCroutons();
        ReflectionHelpers.setStaticField(AppPreferences.class, "INSTANCE", null);
    }

    @Test
    public void recordingTodayAndTrimmingAtTwoSecondsFillsTheDay() throws Exception
    {
        // Five seconds with testsrc's second counter and a tone; a red band at the top only during
        // second 2, a black band at the bottom where the date goes.
        File video = tmp.newFile("recording.mp4");
        ffmpeg("-f", "lavfi", "-i", "testsrc=d=5:s=640x360:r=30", "-f", "lavfi", "-i", "sine=f=440:d=5",
                "-vf", "drawbox=y=270:w=640:h=90:color=black:t=fill,drawbox=w=640:h=40:color=red:t=fill:enable='between(t,2,2.999)'",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video.getPath());
        MainActivity main = home(50000);
        VideoClipperActivity clipper = record(main, video);

        // The player is ready once the time bar shows the video's frames.
        ViewGroup thumbs = clipper.findViewById(R.id.timebar_thumbs);
        play(() -> thumbs.getChildCount() == 8);
        View bar = clipper.findViewById(R.id.timebar);
        int duration = ((CustomVideoView) clipper.findViewById(R.id.clip_video_view)).getDuration();
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2000f / duration;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, 10, 0));
        assertTrue(AppRunner.visibleTexts(clipper).contains("2.00"));
        clipper.findViewById(R.id.trim).performClick();
        assertTrue(clipper.isFinishing());

        String saved = main.getString(R.string.finished_snippet, DayHelper.getFormattedDateString(DayHelper.getToday()));
        play(() -> AppRunner.visibleTexts(main).contains(saved));
        File day = new File(AppRunner.calendar(main).getTimeline().getDirectoryPath(), DayHelper.fromDay(DayHelper.getToday()));
        File clip = new File(day, "clip.mp4");
        assertEquals("1280,720,30", ffprobe(clip, "stream=width,height,nb_frames", "v"));
        assertEquals("audio", ffprobe(clip, "stream=codec_type", "a"));
        assertEquals("1280,720", ffprobe(new File(day, "thumb.jpg"), "stream=width,height", "v"));

        // Every frame is from second 2 (red band), and the date is written in the bottom left.
        byte[] frames = ffmpeg("-i", clip.getPath(), "-vf", "scale=128:72", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        for (int f = 0; f < 30; f++)
        {
            int red = f * 128 * 72 * 3 + (2 * 128 + 64) * 3;
            assertTrue("frame " + f, (frames[red] & 0xff) > 180 && (frames[red + 1] & 0xff) < 80);
        }
        int lit = 0;
        for (int y = 56; y < 66; y++)
        {
            for (int px = 4; px < 48; px++)
            {
                lit += (frames[(y * 128 + px) * 3] & 0xff) > 100 ? 1 : 0;
            }
        }
        assertTrue("date pixels " + lit, lit > 30);

        // Today's cell in the home grid shows the clip's thumbnail.
        ViewGroup grid = AppRunner.calendar(main).getView().findViewById(android.R.id.list);
        play(() -> todayThumbnailWidth(grid) == 1280);
    }

    @Test
    public void aBrokenVideoEndsInTheFailureMessage() throws Exception
    {
        // A recording cut off after its index: the clipper opens it, but there are no frames.
        File whole = tmp.newFile("whole.mp4");
        ffmpeg("-f", "lavfi", "-i", "testsrc=d=5:s=640x360:r=30", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-movflags", "+faststart", whole.getPath());
        byte[] bytes = Files.readAllBytes(whole.toPath());
        File broken = new File(tmp.getRoot(), "broken.mp4");
        Files.write(broken.toPath(), Arrays.copyOf(bytes, new String(bytes, "ISO-8859-1").indexOf("mdat") + 64));
        MainActivity main = home(50000);
        VideoClipperActivity clipper = record(main, broken);

        AppRunner.waitFor(() -> clipper.findViewById(R.id.loader_progress).getVisibility() == View.GONE);
        clipper.findViewById(R.id.trim).performClick();
        String failed = main.getString(R.string.clipping_failed_main);
        play(() -> AppRunner.visibleTexts(main).contains(failed));
        assertTrue(main.getFragmentManager().findFragmentByTag("DecodingSettingsDialog").isAdded());
        File day = new File(AppRunner.calendar(main).getTimeline().getDirectoryPath(), DayHelper.fromDay(DayHelper.getToday()));
        assertFalse(new File(day, "clip.mp4").exists());
    }

    @Test
    @Config(qualifiers = "port")
    public void captureNeedsFreeStorageAndAsksToTurnThePhone() throws Exception
    {
        MainActivity main = home(100);
        View capture = main.findViewById(R.id.capture);
        capture.performClick();
        AppRunner.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(NotEnoughStorageDialogFragment.class.getName()));
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        capture.performClick();
        AppRunner.idle();
        DialogFragment rotate = (DialogFragment) main.getFragmentManager().findFragmentByTag("rotate");
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
        ((AlertDialog) rotate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(AppRunner.app()).getNextStartedActivity().getAction());

        // On a phone with no camera app, the same steps end in an alert.
        shadowOf(AppRunner.app()).checkActivities(true);
        capture.performClick();
        AppRunner.idle();
        rotate = (DialogFragment) main.getFragmentManager().findFragmentByTag("rotate");
        ((AlertDialog) rotate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.visibleTexts(main).contains(main.getString(R.string.no_video_activity)));
    }

    /**
     * A returning user on a phone with a camera, freeBlocks of 4 KiB free inside: the home screen
     * with its calendar.
     */
    private static MainActivity home(int freeBlocks) throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        AppPreferences preferences = AppPreferences.getInstance(AppRunner.app());
        preferences.setLastMigrationMessageId("migration-1");
        preferences.setShowBanner(false);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, freeBlocks, freeBlocks);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf(AppRunner.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity main = (MainActivity) AppRunner.launch();
        AppRunner.waitFor(() -> AppRunner.calendar(main) != null && AppRunner.calendar(main).getView() != null);
        return main;
    }

    /** Taps capture, answers the camera app with the video and returns the clipper it leads to. */
    private static VideoClipperActivity record(MainActivity main, File video)
    {
        main.findViewById(R.id.capture).performClick();
        Intent camera = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return (VideoClipperActivity) AppRunner.follow(main);
    }

    /** Width of the picture in today's grid cell, or 0 while it shows none. */
    private static int todayThumbnailWidth(ViewGroup grid)
    {
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            View cell = grid.getChildAt(i);
            Drawable picture = ((ImageView) cell.findViewById(R.id.cal_thumbnail)).getDrawable();
            if (today.equals(((TextView) cell.findViewById(R.id.cal_date)).getText().toString())
                    && cell.findViewById(R.id.overlay).getVisibility() == View.VISIBLE
                    && picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null)
            {
                return ((BitmapDrawable) picture).getBitmap().getWidth();
            }
        }
        return 0;
    }

    /** Lets the clock run (players, image loading, messages on screen) until the condition holds. */
    private static void play(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 1500 && !condition.call(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Runs ffmpeg with the arguments and returns what it writes to its output. */
    static byte[] ffmpeg(String... args) throws Exception
    {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-loglevel";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return out;
    }

    static String ffprobe(File file, String entries, String stream) throws Exception
    {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", entries,
                "-of", "csv=p=0", file.getPath()).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(0, process.waitFor());
        return out;
    }
}
