/*
 * Exercises the storage and account screen, signing out, and the home-screen banner, with the
 * server started once for the class. Each test begins as a returning user with a "Daily" calendar
 * timeline created through the app's task queue. Clips are real MP4 files written by ffmpeg into
 * the app folder on external storage. The banner tests compare the images the app stored in its
 * files directory with the files under SERVER_BANNERS, byte for byte and as decoded bitmaps. The
 * sign-out tests click through the dialogs and then wait until the app starts its login activity
 * again.
 */
package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

/**
 * The storage and account screen, signing out (with and without deleting the local
 * files), and the daily banner on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageAndBannerTest
{
    /**
     * The banner test reads its expected image files from this directory.
     */
    private static final File SERVER_BANNERS = new File("stubs/server-data/banners");

    @BeforeClass
    public static void server() throws Exception
    {
        AppRunner.startServer();
    }

    @AfterClass
    public static void stop()
    {
        AppRunner.stopServer();
    }

    @Before
    public void returningUserWithATimeline() throws Exception
    {
        // The app keeps its preferences object for the process; each test has a new application.
        ReflectionHelpers.setStaticField(AppPreferences.class, "INSTANCE", null);
        // These preferences let launches reach the home screen. The timeline created next blocks
        // until its task reports success.
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true)
                .putString("PREF_LAST_MIGRATION_MESSAGE_ID", "migration-1").commit();
        Timeline timeline = new Timeline((String) null, "", 0, Timeline.Type.Calendar);
        timeline.setTitle("Daily");
        CreateUpdateTimelineTask created = new CreateUpdateTimelineTask(timeline);
        TaskQueue.loadQueueDefault(AppRunner.app()).execute(created);
        AppRunner.waitFor(() -> created.success);
    }

    @Test
    public void storageScreenShowsTheAppFolderSizeTheAccountAndTheLastSync() throws Exception
    {
        storeTwoClips();
        // The account name comes from a system property, falling back to the client's default. It
        // is added to the shadow account manager so the storage screen can name it.
        String account = System.getProperty(GoogleApiClient.ACCOUNT_PROPERTY, GoogleApiClient.DEFAULT_ACCOUNT);
        shadowOf(AccountManager.get(AppRunner.app())).addAccount(new Account(account, "com.google"));
        // The last sync is set to one hour ago (3,600,000 ms). It is shown in local time with the
        // pattern "d MMM yyyy HH:mm:ss".
        long lastSync = System.currentTimeMillis() - 3600000;
        AppPreferences.getInstance(AppRunner.app()).saveLastSyncTime(lastSync);

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SettingsActivity) settings).onStorageClick(null);
        // follow() returns the activity that the storage handler started.
        Activity storage = AppRunner.follow(settings);
        assertEquals(StorageSelectorActivity.class, storage.getClass());

        // The expected size is the total bytes of regular files under the app folder, in MB to two
        // decimals. For example, 2,097,152 bytes gives "2.00". String.format uses the default
        // locale for the decimal separator.
        String size = String.format("%.2f", sizeOf(appFolder()) / 1024f / 1024f);
        assertTrue(AppRunner.visibleTexts(storage).contains(size + " MB used by " + account));
        assertTrue(AppRunner.visibleTexts(storage).contains("Last sync: " + new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date(lastSync))));
        storage.findViewById(R.id.storage_drive_settings).performClick();
        // This button opens the URL held in storage_drive_link_url.
        assertEquals(storage.getString(R.string.storage_drive_link_url), shadowOf(AppRunner.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void signingOutAndDeletingLocalFilesLeavesNoAppFolderAndRestartsAtLogin() throws Exception
    {
        storeTwoClips();
        Activity storage = Robolectric.buildActivity(StorageSelectorActivity.class).setup().get();
        Dialog signOut = openSignOutDialog(storage);
        // Checking the delete-files box before confirming brings up a second confirmation. The
        // latest dialog must be that new dialog, and it must be showing.
        signOut.findViewById(R.id.logout_delete_files).performClick();
        ((AlertDialog) signOut).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        Dialog sure = ShadowDialog.getLatestDialog();
        assertTrue(sure != signOut && sure.isShowing());
        ((AlertDialog) sure).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After the second confirmation, the restart intent must clear the task. The app folder
        // must be gone, the storage screen must be finishing and the last sync time must be reset
        // to -1.
        Intent restart = awaitRestart();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".1second").exists());
        assertTrue(storage.isFinishing());
        assertEquals(-1, AppPreferences.getInstance(storage).getLastSyncTime());
    }

    @Test
    public void signingOutWithoutDeletingKeepsTheClips() throws Exception
    {
        storeTwoClips();
        // The byte total is taken before signing out, so keeping the clips can be checked against
        // it.
        long size = sizeOf(appFolder());
        AppPreferences.getInstance(AppRunner.app()).saveLastSyncTime(1234L);
        Activity storage = Robolectric.buildActivity(StorageSelectorActivity.class).setup().get();

        // A cancelled sign-out keeps the last sync time.
        ((AlertDialog) openSignOutDialog(storage)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1234L, AppPreferences.getInstance(storage).getLastSyncTime());

        // Confirming without the delete box still restarts at login, but it must leave the
        // folder's byte total unchanged.
        Dialog signOut = openSignOutDialog(storage);
        ((AlertDialog) signOut).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitRestart();
        assertEquals(size, sizeOf(appFolder()));
    }

    @Test
    public void withTheSdCardSelectedButGoneTheStorageScreenStillOpens()
    {
        // With external storage chosen, the storage screen must still build and show its sign-out
        // button.
        AppPreferences.getInstance(AppRunner.app()).setUseExternalStorage(true);
        Activity storage = Robolectric.buildActivity(StorageSelectorActivity.class).setup().get();
        assertTrue(storage.findViewById(R.id.storage_drive_logout).isShown());
    }

    @Test
    public void homeShowsTheServersBannerWithItsImageAndButton() throws Exception
    {
        Activity home = AppRunner.launch();
        assertEquals(MainActivity.class, home.getClass());
        // The banner dialog is added under its tag only after the banner loads, so waitFor polls
        // for it.
        AppRunner.waitFor(() -> home.getFragmentManager().findFragmentByTag(BannerDialogFragment.TAG) != null);

        // Both images came from the server into the files folder, and the dialog shows them.
        for (String name : new String[]{"banner1.png", "button1.png"})
        {
            // Each file the app stored must equal the server directory's file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(SERVER_BANNERS, name).toPath()),
                    Files.readAllBytes(new File(home.getFilesDir(), name).toPath()));
        }
        BannerDialogFragment banner = (BannerDialogFragment) home.getFragmentManager().findFragmentByTag(BannerDialogFragment.TAG);
        Dialog dialog = banner.getDialog();
        assertTrue(dialog.isShowing());
        assertImage(dialog, R.id.banner_image, new File(SERVER_BANNERS, "banner1.png"));
        assertImage(dialog, R.id.banner_button, new File(SERVER_BANNERS, "button1.png"));
        // Showing the banner records its id, 1, as the last one seen.
        assertEquals(1, AppPreferences.getInstance(home).getLastBannerSeenId());

        // The button opens the banner's crowd challenge.
        dialog.findViewById(R.id.banner_button).performClick();
        Intent challenge = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(ChallengesActivity.class.getName(), challenge.getComponent().getClassName());
        // The button's intent opens ChallengesActivity with challenge_id 11. The default of 0
        // would mean the extra is missing.
        assertEquals(11, challenge.getIntExtra("challenge_id", 0));
    }

    @Test
    public void withTheBannerSettingOffHomeShowsNoBanner() throws Exception
    {
        AppPreferences.getInstance(AppRunner.app()).setShowBanner(false);
        Activity home = AppRunner.launch();
        // The calendar fragment, added under the tag "MainActivity", shows that home has loaded
        // its content.
        AppRunner.waitFor(() -> home.getFragmentManager().findFragmentByTag("MainActivity") instanceof CalendarFragment);

        // The home screen's tasks share one queue: once a task queued now has run, a banner load
        // queued by the calendar would have finished too.
        final boolean[] ran = {false};
        // handleError returns false, so this probe task does no error handling of its own.
        TaskQueue.loadQueueDefault(home).execute(new Task()
        {
            @Override
            protected void run(Context context)
            {
                ran[0] = true;
            }

            @Override
            protected boolean handleError(Context context, Throwable e)
            {
                return false;
            }
        });
        AppRunner.waitFor(() -> ran[0]);
        // After the probe task ran, there must be no banner dialog and no downloaded banner image.
        assertNull(home.getFragmentManager().findFragmentByTag(BannerDialogFragment.TAG));
        assertFalse(new File(home.getFilesDir(), "banner1.png").exists());
    }

    private static Dialog openSignOutDialog(Activity storage)
    {
        storage.findViewById(R.id.storage_drive_logout).performClick();
        // idle() lets the dialog fragment be added before it is looked up by the tag
        // "DeleteDialogFragment".
        AppRunner.idle();
        return ((DialogFragment) ((FragmentActivity) storage).getSupportFragmentManager()
                .findFragmentByTag("DeleteDialogFragment")).getDialog();
    }

    /** The sign-in stand-in answers, and the app starts again at its launcher, the login screen. */
    private static Intent awaitRestart() throws Exception
    {
        // peekNextStartedActivity() does not consume the intent. The wait ends once any start is
        // recorded, and getNextStartedActivity() then takes that intent, which must target the
        // login activity.
        AppRunner.waitFor(() -> shadowOf(AppRunner.app()).peekNextStartedActivity() != null);
        Intent restart = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(GoogleDriveLoginActivity.class.getName(), restart.getComponent().getClassName());
        return restart;
    }

    private static void assertImage(Dialog dialog, int id, File served) throws Exception
    {
        ImageView view = (ImageView) dialog.findViewById(id);
        assertTrue(view.isShown());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The served file is decoded the same way. sameAs compares the dimensions, the
        // configuration and every pixel.
        Bitmap expected = BitmapFactory.decodeByteArray(Files.readAllBytes(served.toPath()), 0, (int) served.length());
        assertTrue(shown.sameAs(expected));
    }

    /** Two one-second clips in two days of the timeline, as a sync or the clip maker leaves them. */
    private static void storeTwoClips() throws Exception
    {
        // Each clip sits in its own day folder under the timeline's folder in the app folder, and
        // missing parent folders are created first.
        File first = new File(appFolder(), "time_cc_Daily/20261101/clip.mp4");
        first.getParentFile().mkdirs();
        // ffmpeg must be on the PATH. It renders a one-second 640x360 test pattern at 30 fps, with
        // every frame a keyframe (-g 1), and must exit with code 0.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=640x360:r=30",
                "-g", "1", "-pix_fmt", "yuv420p", first.getPath()).redirectErrorStream(true).start();
        assertEquals(0, ffmpeg.waitFor());
        File second = new File(appFolder(), "time_cc_Daily/20261102/clip.mp4");
        second.getParentFile().mkdirs();
        // The second clip is a byte copy of the first, so the two files are the same size.
        Files.copy(first.toPath(), second.toPath());
    }

    private static File appFolder()
    {
        return new File(Environment.getExternalStorageDirectory(), ".1second");
    }

    private static long sizeOf(File folder) throws Exception
    {
        // Walks the folder recursively and sums the lengths of the regular files, closing the
        // stream afterwards. The walk throws if the folder does not exist.
        try (Stream<Path> files = Files.walk(folder.toPath()))
        {
            return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }
}
