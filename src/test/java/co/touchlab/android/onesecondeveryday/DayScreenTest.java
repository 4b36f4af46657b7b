package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.DeleteClipTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.threading.eventbus.EventBusExt;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import mediastore.MediaStoreStandIn;

/**
 * The day screen. A returning user fills a past day from a photo with text or from text
 * alone, replaces a day's clip with a video from the device, and deletes a day's clip from the
 * calendar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class DayScreenTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MediaStoreStandIn media;
    /** Noon three days ago: a past day near the bottom of the calendar. */
    private final Calendar past = new GregorianCalendar();

    @Before
    public void returningUser()
    {
        AppRunner.freshEventBus();
        Crouton.cancelAllCroutons();
        System.setProperty("migration.message.url", "http://127.0.0.1:1/none");
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Robolectric's system clock starts far in the past; the phone's shows today.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        past.add(Calendar.DATE, -3);
        past.set(Calendar.HOUR_OF_DAY, 12);
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        AppPreferences.getInstance(AppRunner.app()).setShowBanner(false);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @After
    public void leave()
    {
        System.clearProperty("migration.message.url");
        media.shutdown();
        AppRunner.freshEventBus();
    }

    @Test
    public void photoWithHelloOnAPastDayBecomesItsClip() throws Exception
    {
        // A 4:3 photo taken that day: red above, blue below.
        Uri photoUri = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("photo.jpg"), past, 0);
        MainActivity main = AppRunner.calendarHome();
        DayActivity day = openDay(main, past);

        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick(day, popup(day).get(0), photoUri).getData());
        AppRunner.waitFor(() -> day.findViewById(R.id.day_image).getVisibility() == View.VISIBLE);
        type(day, "Hello");
        day.findViewById(R.id.actionbar_done).performClick();
        assertTrue(day.isFinishing());

        // One second: the photo fitted into 1280x720, Hello over its middle, the date bottom left.
        byte[] frames = frames(clipOf(main, past));
        for (int f = 0; f < 30; f += 29)
        {
            assertColor("photo top", frames, f, 100, 8, 255, 0, 0);
            assertColor("photo bottom", frames, f, 100, 56, 0, 0, 255);
            assertColor("margin", frames, f, 4, 8, 0, 0, 0);
            assertTrue("Hello", white(frames, f, 40, 26, 88, 46) > 60);
            assertTrue("date", white(frames, f, 4, 56, 48, 66) > 20);
        }
        ViewGroup grid = AppRunner.calendar(main).getView().findViewById(android.R.id.list);
        play(() -> thumbnailWidth(grid, past) == 1280);
    }

    @Test
    public void exifTurnsThePhotoAndRotateTurnsItFurther() throws Exception
    {
        // Taken with the phone turned: EXIF says to turn it a quarter clockwise.
        File turned = photo("turned.jpg");
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri photoUri = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, turned, past, 0);
        MainActivity main = AppRunner.calendarHome();
        DayActivity day = openDay(main, past);

        pick(day, popup(day).get(0), photoUri);
        ImageView image = day.findViewById(R.id.day_image);
        AppRunner.waitFor(() -> image.getVisibility() == View.VISIBLE);
        assertTrue("upright", picture(image).getHeight() > picture(image).getWidth());
        day.findViewById(R.id.rotate_image).performClick();
        AppRunner.waitFor(() -> picture(image).getWidth() > picture(image).getHeight());
        day.findViewById(R.id.actionbar_done).performClick();

        // Half a turn in all: blue above, red below.
        byte[] frames = frames(clipOf(main, past));
        assertColor("top", frames, 0, 20, 8, 0, 0, 255);
        assertColor("bottom", frames, 0, 100, 56, 255, 0, 0);
    }

    @Test
    public void aDraftNeedsAPictureOrTextAndTextAloneMakesACard() throws Exception
    {
        File notAPicture = tmp.newFile("notes.jpg");
        Files.write(notAPicture.toPath(), "not a picture".getBytes());
        Uri brokenUri = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, notAPicture, past, 0);
        MainActivity main = AppRunner.calendarHome();
        DayActivity day = openDay(main, past);

        // A picked file that is no picture: an alert, and no photo in the draft.
        pick(day, popup(day).get(0), brokenUri);
        String notLoaded = day.getString(R.string.photo_not_loaded);
        play(() -> AppRunner.visibleTexts(day).contains(notLoaded));
        assertEquals(View.INVISIBLE, day.findViewById(R.id.day_image).getVisibility());

        // Done with an empty draft only asks for a photo or text.
        type(day, "");
        day.findViewById(R.id.actionbar_done).performClick();
        String first = day.getString(R.string.photo_or_text_first);
        play(() -> AppRunner.visibleTexts(day).contains(first));
        assertFalse(day.isFinishing());

        type(day, "Hi");
        day.findViewById(R.id.actionbar_done).performClick();
        byte[] frames = frames(clipOf(main, past));
        assertColor("black card", frames, 0, 20, 8, 0, 0, 0);
        assertTrue("Hi", white(frames, 0, 44, 26, 84, 46) > 30);
    }

    @Test
    public void aDayWithAClipPlaysItAndChangeClipTakesAVideoFromThatDay() throws Exception
    {
        // Last time the day got a red clip; that day the phone also filmed three green seconds.
        File folder = new File(AbstractFSTask.getAppFolder(AppRunner.app()), "time_cc_My Life/" + DayHelper.calToString(past));
        folder.mkdirs();
        DayClipTest.ffmpeg("-f", "lavfi", "-i", "color=c=red:s=1280x720:d=1:r=30", "-pix_fmt", "yuv420p",
                new File(folder, "clip.mp4").getPath());
        DayClipTest.ffmpeg("-i", new File(folder, "clip.mp4").getPath(), "-frames:v", "1", new File(folder, "thumb.jpg").getPath());
        File video = new File(tmp.getRoot(), "video.mp4");
        DayClipTest.ffmpeg("-f", "lavfi", "-i", "color=c=green:s=640x360:d=3:r=30", "-f", "lavfi", "-i", "sine=d=3",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video.getPath());
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, past, 3000);
        OseApplication application = (OseApplication) AppRunner.app();
        AppRunner.waitFor(() -> application.getMediaCache().hasVideo(DayHelper.calToInt(past)));
        MainActivity main = AppRunner.calendarHome();
        DayActivity day = openDay(main, past);

        VideoPlayerActivity player = (VideoPlayerActivity) AppRunner.follow(day);
        assertTrue(shadowOf(player).getOptionsMenu().findItem(R.id.menu_change_clip).isVisible());
        shadowOf(player).clickMenuItem(R.id.menu_change_clip);
        assertTrue(player.isFinishing());
        shadowOf(day).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        AppRunner.idle();
        assertFalse(day.isFinishing());

        MediaGridFragment videos = (MediaGridFragment) day.getFragmentManager().findFragmentByTag("DayActivity");
        AdapterView<ListAdapter> grid = videos.getView().findViewById(android.R.id.list);
        AppRunner.waitFor(() -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        VideoClipperActivity clipper = (VideoClipperActivity) AppRunner.follow(day);
        AppRunner.waitFor(() -> clipper.findViewById(R.id.loader_progress).getVisibility() == View.GONE);
        // The time bar's thumbnails come from ffmpeg here, which runs one command at a time: trim after them.
        ViewGroup thumbs = clipper.findViewById(R.id.timebar_thumbs);
        play(() -> thumbs.getChildCount() == 8);
        clipper.findViewById(R.id.trim).performClick();

        byte[] frames = frames(clipOf(main, past));
        assertColor("the video", frames, 15, 64, 20, 0, 128, 0);
    }

    @Test
    public void recordingIsOfferedTodayOnlyAndAPickedVideoGoesToTheClipperForTheDay() throws Exception
    {
        MainActivity main = AppRunner.calendarHome();
        DayActivity today = openDay(main, new GregorianCalendar());
        List<View> todayActions = popup(today);
        assertEquals(Arrays.asList("Add photo", "Add video", "Take video"), labels(todayActions));
        ListView list = (ListView) todayActions.get(2).getParent();
        list.performItemClick(todayActions.get(2), 2, list.getItemIdAtPosition(2));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(AppRunner.app()).getNextStartedActivity().getAction());
        today.finish();

        DayActivity day = openDay(main, past);
        List<View> actions = popup(day);
        assertEquals(Arrays.asList("Add photo", "Add video"), labels(actions));
        Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7);
        assertEquals("video/*", pick(day, actions.get(1), videoUri).getType());
        assertTrue(day.isFinishing());
        Intent clipper = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(VideoClipperActivity.class.getName(), clipper.getComponent().getClassName());
        assertEquals(videoUri, clipper.getData());
        assertEquals(DayHelper.calToString(past), DayHelper.fromDay((Day) clipper.getSerializableExtra("day")));
    }

    @Test
    public void deletingInManageModeEmptiesTheCellAndRecordsTheFolderId() throws Exception
    {
        File timelineFolder = new File(AbstractFSTask.getAppFolder(AppRunner.app()), "time_cc_My Life");
        File folder = new File(timelineFolder, DayHelper.calToString(past));
        folder.mkdirs();
        DayClipTest.ffmpeg("-f", "lavfi", "-i", "color=c=red:s=1280x720:d=1:r=30", "-pix_fmt", "yuv420p",
                new File(folder, "clip.mp4").getPath());
        DayClipTest.ffmpeg("-i", new File(folder, "clip.mp4").getPath(), "-frames:v", "1", new File(folder, "thumb.jpg").getPath());
        // The clip is on Drive too, in a folder of this id.
        FileCustomPropertiesManager.setProperty(folder, "folder_id", "drive-day-1");
        // The timeline's deleted-folders file was left empty, as by a write that failed.
        new File(timelineFolder, "dfstorage.json").createNewFile();
        MainActivity main = AppRunner.calendarHome();
        AdapterView<ListAdapter> grid = AppRunner.calendar(main).getView().findViewById(android.R.id.list);
        int position = cell(grid, past);
        play(() -> thumbnailWidth((ViewGroup) grid, past) == 1280);
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position);
        grid.performItemClick(cell, position, position);
        AppRunner.idle();
        // Cancel keeps the clip, and the next tap asks again.
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.idle();
        assertTrue(new File(folder, "clip.mp4").exists());
        grid.performItemClick(cell, position, position);
        AppRunner.idle();
        dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppRunner.waitFor(() -> !folder.exists());
        assertTrue(new String(Files.readAllBytes(new File(timelineFolder, "dfstorage.json").toPath())).contains("drive-day-1"));
        // The calendar reloads: the day has no folder, and its cell shows no clip.
        AppRunner.waitFor(() -> ((DayShell) grid.getAdapter().getItem(cell(grid, past))).localFolder == null);
        cell(grid, past);
        assertEquals(0, thumbnailWidth((ViewGroup) grid, past));
        // Two more deletes: the second falls in the 4 s throttle and posts a reload, which must not
        // run once the calendar is gone.
        EventBusExt.getDefault().post(new DeleteClipTask(folder));
        EventBusExt.getDefault().post(new DeleteClipTask(folder));
        main.getFragmentManager().beginTransaction().remove(AppRunner.calendar(main)).commitNow();
        Thread.sleep(4100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CalendarFragment.THROTTLE_DELAY));
    }

    /** Waits for the message that the day's clip is saved and returns the 1280x720 one-second clip. */
    private static File clipOf(MainActivity main, Calendar when) throws Exception
    {
        String saved = main.getString(R.string.finished_snippet, DayHelper.getFormattedDateString(DayHelper.fromString(DayHelper.calToString(when))));
        play(() -> AppRunner.visibleTexts(main).contains(saved));
        File clip = new File(new File(AppRunner.calendar(main).getTimeline().getDirectoryPath(), DayHelper.calToString(when)), "clip.mp4");
        assertEquals("1280,720,30", DayClipTest.ffprobe(clip, "stream=width,height,nb_frames", "v"));
        return clip;
    }

    /** Taps the day's cell in the calendar once its day is loaded; returns the day screen it opens. */
    private static DayActivity openDay(MainActivity main, Calendar when) throws Exception
    {
        AdapterView<ListAdapter> grid = AppRunner.calendar(main).getView().findViewById(android.R.id.list);
        int position = cell(grid, when);
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        AppRunner.idle();
        return (DayActivity) AppRunner.start(shadowOf(AppRunner.app()).getNextStartedActivity());
    }

    /** Scrolls the calendar to the day's cell, waits until its day is loaded and returns its position. */
    private static int cell(AdapterView<ListAdapter> grid, Calendar when) throws Exception
    {
        String title = DayHelper.calToString(when);
        int[] found = {-1};
        AppRunner.waitFor(() ->
        {
            for (int i = 0; i < grid.getAdapter().getCount(); i++)
            {
                found[0] = ((DayShell) grid.getAdapter().getItem(i)).dayTitle.equals(title) ? i : found[0];
            }
            return found[0] >= 0;
        });
        grid.setSelection(found[0]);
        AppRunner.waitFor(() -> ((DayShell) grid.getAdapter().getItem(found[0])).dayLoaded != null);
        return found[0];
    }

    /** A 4:3 photo made on this machine: red above, blue below. */
    private File photo(String name) throws Exception
    {
        File photo = new File(tmp.getRoot(), name);
        DayClipTest.ffmpeg("-f", "lavfi", "-i", "color=c=red:s=1600x1200", "-vf",
                "drawbox=y=600:w=1600:h=600:color=blue:t=fill", "-frames:v", "1", photo.getPath());
        return photo;
    }

    private static Bitmap picture(ImageView image)
    {
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static List<String> labels(List<View> rows)
    {
        List<String> labels = new ArrayList<>();
        for (View row : rows)
        {
            labels.add(((TextView) row.findViewById(R.id.item_action_label)).getText().toString());
        }
        return labels;
    }

    /** Width of the picture in the day's cell: 0 while it shows none, -1 without such a cell. */
    private static int thumbnailWidth(ViewGroup grid, Calendar when)
    {
        String date = String.valueOf(when.get(Calendar.DAY_OF_MONTH));
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            View cell = grid.getChildAt(i);
            Drawable picture = ((ImageView) cell.findViewById(R.id.cal_thumbnail)).getDrawable();
            if (date.equals(((TextView) cell.findViewById(R.id.cal_date)).getText().toString()))
            {
                return cell.findViewById(R.id.overlay).getVisibility() == View.VISIBLE
                        && picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null
                        ? ((BitmapDrawable) picture).getBitmap().getWidth() : 0;
            }
        }
        return -1;
    }

    /** Taps the day's + button and returns the rows of the action list it opens. */
    private static List<View> popup(Activity day)
    {
        day.findViewById(R.id.capture).performClick();
        AppRunner.idle();
        ListView list = (ListView) shadowOf(AppRunner.app()).getLatestPopupWindow().getContentView();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Taps an action row, checks it asks to pick an item, answers with the item and returns the request. */
    private static Intent pick(Activity day, View row, Uri item)
    {
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppRunner.idle();
        Intent chooser = shadowOf(AppRunner.app()).getNextStartedActivity();
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(day).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(item));
        AppRunner.idle();
        return request;
    }

    /** Writes the text as a user does: over a photo after tapping Text, else in the empty field. */
    private static void type(Activity day, String text)
    {
        EditText field = day.findViewById(R.id.day_empty);
        ViewGroup photoBar = day.findViewById(R.id.rotate_text_bottom_bar);
        if (photoBar.isShown())
        {
            photoBar.getChildAt(1).performClick();
        }
        else
        {
            field.requestFocus();
        }
        field.setText(text);
        AppRunner.idle();
    }

    /** The clip's frames shrunk to 128x72, RGB. */
    private static byte[] frames(File clip) throws Exception
    {
        return DayClipTest.ffmpeg("-i", clip.getPath(), "-vf", "scale=128:72", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
    }

    private static void assertColor(String what, byte[] frames, int frame, int x, int y, int r, int g, int b)
    {
        int at = ((frame * 72 + y) * 128 + x) * 3;
        int[] got = {frames[at] & 0xff, frames[at + 1] & 0xff, frames[at + 2] & 0xff};
        assertTrue(what + " " + Arrays.toString(got), Math.abs(got[0] - r) < 60 && Math.abs(got[1] - g) < 60 && Math.abs(got[2] - b) < 60);
    }

    /** Number of white or light grey pixels in the rectangle of the frame. */
    private static int white(byte[] frames, int frame, int left, int top, int right, int bottom)
    {
        int count = 0;
        for (int y = top; y < bottom; y++)
        {
            for (int x = left; x < right; x++)
            {
                int at = ((frame * 72 + y) * 128 + x) * 3;
                count += (frames[at] & 0xff) > 150 && (frames[at + 1] & 0xff) > 150 && (frames[at + 2] & 0xff) > 150 ? 1 : 0;
            }
        }
        return count;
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

    /** Adds a file taken at the time to the media store's collection, as the camera would. */
    private static Uri add(Uri collection, File file, Calendar taken, int durationMs)
    {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("datetaken", taken.getTimeInMillis());
        values.put("duration", durationMs);
        values.put("mime_type", durationMs > 0 ? "video/mp4" : "image/jpeg");
        return AppRunner.app().getContentResolver().insert(collection, values);
    }
}
