/*
 * Exercises crowds, challenges and challenge submissions against the stub server on its default
 * port, with the app run through Robolectric. The class begins with the port held by holdPort,
 * which accepts and closes every connection, so requests fail. serverUp releases the port and
 * starts the stub server, and back stops it and takes the port again. newProcess clears
 * process-wide singletons before the first test and after each one. restart clears the persisted
 * task queue and reruns Application.onCreate, so queued commands are read back and run again.
 */
package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.data.orm.Crowd;
import co.touchlab.android.onesecondeveryday.data.orm.CrowdQueryHelper;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.superbus.DownloadCrowdsCommand;
import co.touchlab.android.onesecondeveryday.superbus.UploadChallengeSubmissionToServerCommand;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.ProcessUriTask;
import co.touchlab.android.onesecondeveryday.tasks.persisted.PersistedTaskQueueFactory;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.persisted.storage.DefaultPersistedTaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.Json;
import stubserver.StubServer;

/**
 * Crowds and challenges against the local server. Every test's app starts while the server is down
 * (its port held, every connection closed unanswered); a test brings it up and restarts the app
 * (a new process: the persisted queue is read back from its file) where it needs it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrowdsTest
{
    /**
     * Holds the stub server's port while the server is down; it is null between serverUp and the
     * next holdPort.
     */
    private static ServerSocket down;

    @BeforeClass
    public static void serverDown() throws Exception
    {
        // Clears the singletons before the first test's Application is used, then takes the port.
        newProcess();
        holdPort();
    }

    @After
    public void back() throws Exception
    {
        // The server stops first so the port is free when holdPort binds it; if the test never
        // called serverUp, down is still set and the port is still held.
        AppRunner.stopServer();
        if (down == null)
        {
            holdPort();
        }
        // Clears the singletons so the next test's Application builds its own database helper,
        // preferences, clipper queue and Ffmpeg instance.
        newProcess();
    }

    @AfterClass
    public static void release() throws IOException
    {
        // down is set here because back takes the port again after every test; closing it also
        // ends the closer thread's accept loop.
        down.close();
        down = null;
    }

    @Test
    public void startSeedsTheTablesThenDownloadsTheServersCrowdsAfterARestart() throws Exception
    {
        Context app = AppRunner.app();
        // First start, server down: the bundled seed fills the tables, the download stays queued.
        AppRunner.waitFor(() -> ChallengeQueryHelper.findChallengeForId(app, 11) != null && !queued(DownloadCrowdsCommand.class));
        // Crowd brands after seeding, in the order getAllCrowds returns them.
        assertEquals(Arrays.asList("City Parks", "Morning Club"), brands());
        // Challenge 12 is missing and the sync flag is off, so no server data has been stored yet.
        assertNull(ChallengeQueryHelper.findChallengeForId(app, 12));
        assertFalse(AppPreferences.getInstance(app).getCrowdsSync());

        Activity challenges = AppRunner.start(ChallengesActivity.getLaunchIntent(app, "City Parks", null, 1));
        ViewPager pager = challenges.findViewById(R.id.pager);
        // The pager starts with the seed's single City Parks challenge.
        AppRunner.waitFor(() -> pager.getAdapter().getCount() == 1);

        serverUp();
        restart();
        // The download ran again; its CHALLENGE_TABLE broadcast refreshes the open screen.
        AppRunner.waitFor(() -> pager.getAdapter().getCount() == 2);
        // The sync flag and challenge 21's description come from the server's data.
        assertTrue(AppPreferences.getInstance(app).getCrowdsSync());
        assertEquals("Starts soon: one second of breakfast.", ChallengeQueryHelper.findChallengeForId(app, 21).description);

        // The past challenge plays the crowd's movie.
        challenges.findViewById(R.id.challenge_future_arrow).performClick();
        AppRunner.idle();
        // pageView waits until the past-challenge page exists with its challenge set; the play
        // button then shows asynchronously.
        View play = pageView(challenges, PastChallengeFragment.class, R.id.play);
        AppRunner.waitFor(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        // Play starts a plain ACTION_VIEW of the clip URL on the server.
        Intent video = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8765/media/clip.mp4"), video.getData());
    }

    @Test
    public void aSecretCodeAddsItsCrowdAndAWrongOneIsRefused() throws Exception
    {
        Context app = AppRunner.app();
        // This test launches the home activity itself, so the tutorial and privacy flags are set
        // first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorial", true)
                .putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        // The server is up before launch, so the crowds page and the code lookups reach it.
        serverUp();
        // A returning user who has read the migration message.
        AppPreferences.getInstance(app).setLastMigrationMessageId("migration-1");
        Activity home = AppRunner.launch();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_crowds));
        Activity crowds = AppRunner.follow(home);
        assertEquals(CrowdsActivity.class, crowds.getClass());
        // The crowds screen is a WebView showing the server's tagboard page.
        assertEquals("http://127.0.0.1:8765/v1/tagboard.html", shadowOf((WebView) crowds.findViewById(R.id.web_view)).getLastLoadedUrl());

        EnterSecretCodeDialog dialog = EnterSecretCodeDialog.newInstance();
        dialog.show(((FragmentActivity) crowds).getSupportFragmentManager(), EnterSecretCodeDialog.TAG);
        // Idling lets the dialog create its view before its fields are looked up.
        AppRunner.idle();
        View sorry = dialog.getView().findViewById(R.id.sorry);
        View congrats = dialog.getView().findViewById(R.id.congrats);
        EditText code = dialog.getView().findViewById(R.id.enter_code);

        // A code the server does not know shows the sorry text.
        code.setText("NOSUCHCODE");
        dialog.getView().findViewById(R.id.dialog_confirm).performClick();
        AppRunner.waitFor(() -> sorry.isShown());
        assertEquals("Sorry, that code doesn't work.", ((TextView) sorry).getText().toString());

        // A known code shows congrats, hides sorry, and stores the crowd along with its challenge
        // 31.
        code.setText("SECRET42");
        dialog.getView().findViewById(R.id.dialog_confirm).performClick();
        AppRunner.waitFor(() -> congrats.isShown());
        assertFalse(sorry.isShown());
        AppRunner.waitFor(() -> ChallengeQueryHelper.findChallengeForId(app, 31) != null);
        assertEquals("Friends Only", CrowdQueryHelper.findCrowdForSecretCode(app, "SECRET42").brand);
        // Exactly one secret crowd, so the refused code added nothing.
        assertEquals(1, CrowdQueryHelper.getAllSecretCrowds(app).size());

        // At the next start every stored code is looked up again: one the server no longer knows
        // (404) takes its crowd away, a known one stays.
        Crowd old = new Crowd();
        // This crowd is saved straight to the database with the code EXPIRED, so only the lookup
        // at start-up can remove it.
        old.localId = 9;
        old.secretCode = "EXPIRED";
        CrowdQueryHelper.saveCrowd(app, old);
        restart();
        AppRunner.waitFor(() -> CrowdQueryHelper.findCrowdForSecretCode(app, "EXPIRED") == null);
        assertNotNull(CrowdQueryHelper.findCrowdForSecretCode(app, "SECRET42"));
    }

    @Test
    public void aSubmissionMadeWhileTheServerIsDownReachesItAfterARestart() throws Exception
    {
        Context app = AppRunner.app();
        File video = testVideo();
        // Location permission and a GPS fix at 52.37, 4.89 are set so the submission carries these
        // coordinates.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.37);
        here.setLongitude(4.89);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        // The seed's challenge 11 is the current challenge of City Parks.
        AppRunner.waitFor(() -> ChallengeQueryHelper.findChallengeForId(app, 11) != null);

        // The current challenge of the seeded crowd: participate, record a video, trim, give the e-mail.
        Activity challenges = AppRunner.start(ChallengesActivity.getLaunchIntent(app, "City Parks", null, 1));
        View participate = pageView(challenges, CurrentChallengeFragment.class, R.id.challenge_active);
        AppRunner.waitFor(() -> participate.isShown());
        participate.performClick();
        // Participate starts the picker for a result, and the test starts that intent itself.
        Activity picker = AppRunner.start(shadowOf(challenges).getNextStartedActivityForResult().intent);
        picker.findViewById(R.id.capture).performClick();
        AppRunner.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        // Capture is confirmed in a dialog; the camera intent's result is then fed back with the
        // test video's file URI.
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // The clipper hears of the processed video from the default queue, once the task has left it.
        DefaultQueueWatch bus = new DefaultQueueWatch();
        // Registered before the clipper starts, so the ProcessUriTask event for the captured video
        // is caught.
        EventBusExt.getDefault().register(bus);
        Activity clipper = AppRunner.start(shadowOf(picker).getNextStartedActivity());
        // The player gets ready and the time bar fills with the video's frames before the user trims.
        LinearLayout frames = clipper.findViewById(R.id.timebar_thumbs);
        // Up to 1500 rounds of 100 ms on the main looper, each with a real 20 ms sleep for
        // background work, until the time bar holds 8 thumbnails.
        for (int i = 0; i < 1500 && frames.getChildCount() < 8; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(8, frames.getChildCount());
        // Trim opens the e-mail dialog, whose terms text loads asynchronously.
        clipper.findViewById(R.id.trim).performClick();
        AppRunner.idle();
        EnterEmailDialog email = (EnterEmailDialog) ((FragmentActivity) clipper).getSupportFragmentManager().findFragmentByTag(EnterEmailDialog.TAG);
        TextView terms = email.getView().findViewById(R.id.tosText);
        AppRunner.waitFor(() -> terms.getText().length() > 0);
        EventBusExt.getDefault().unregister(bus);
        // FALSE rather than null: the event came, and no ProcessUriTask was on the default queue
        // at that moment.
        assertEquals(Boolean.FALSE, bus.stillQueued);
        assertEquals("Your clip may be shown in the crowd's movie.", terms.getText().toString());
        // Tapping the terms opens the terms page in a WebViewDialogFragment tagged dialogFragment.
        terms.performClick();
        AppRunner.idle();
        WebViewDialogFragment page = (WebViewDialogFragment) ((FragmentActivity) clipper).getSupportFragmentManager().findFragmentByTag("dialogFragment");
        assertEquals("http://127.0.0.1:8765/media/tos.html", shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        page.getView().findViewById(R.id.close).performClick();
        ((EditText) email.getView().findViewById(R.id.enter_email)).setText("ann@example.org");
        // Confirming stores the e-mail in the default shared preferences under
        // notify_crowds_email.
        email.getView().findViewById(R.id.dialog_confirm).performClick();
        assertEquals("ann@example.org", PreferenceManager.getDefaultSharedPreferences(app).getString("notify_crowds_email", null));

        // The clip is made and its upload queued; the server being down, the upload stays queued.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification appears once the clip is made; the next wait needs no upload command
        // left on the persisted queue.
        AppRunner.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        AppRunner.waitFor(() -> !queued(UploadChallengeSubmissionToServerCommand.class));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your clip for A second outdoors was uploaded.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The clip is stored in files/crowds as challenge_11_ plus digits, and ffprobe reports
        // 1280,720 although the capture was 640x360.
        File[] clips = new File(app.getFilesDir(), "crowds").listFiles();
        assertEquals(1, clips.length);
        assertTrue(clips[0].getName().matches("challenge_11_\\d+\\.mp4"));
        assertEquals("1280,720", probe(clips[0]));
        assertFalse(ChallengeQueryHelper.findChallengeForId(app, 11).hasVideoSubmitted);

        serverUp();
        // After the restart, the persisted upload runs against the live server.
        restart();
        AppRunner.waitFor(() -> ChallengeQueryHelper.findChallengeForId(app, 11).hasVideoSubmitted);
        // AppRunner.received/submissions holds the JSON files the server wrote; the filter keeps
        // this test's file by its e-mail address.
        File submissions = new File(AppRunner.received, "submissions");
        File[] received = submissions.listFiles((dir, name) -> "ann@example.org".equals(submitted(new File(dir, name)).get("emailAddress")));
        assertEquals(1, received.length);
        java.util.Map<?, ?> metadata = submitted(received[0]);
        assertEquals("11", metadata.get("challengeId"));
        assertEquals("ann@example.org", metadata.get("emailAddress"));
        assertEquals("52.37", metadata.get("latitude"));
        assertEquals("4.89", metadata.get("longitude"));
        // Values are compared as strings: size must equal the clip's length in bytes, and the file
        // the server saved must match the clip byte for byte.
        assertEquals(String.valueOf(clips[0].length()), metadata.get("size"));
        assertTrue(Arrays.equals(Files.readAllBytes(clips[0].toPath()), Files.readAllBytes(new File((String) metadata.get("file")).toPath())));
        // The open screen now shows the challenge as submitted.
        AppRunner.waitFor(() -> AppRunner.visibleTexts(challenges).contains("Submitted")
                && !AppRunner.visibleTexts(challenges).contains("Add your second"));
    }

    /** On the bus: whether a ProcessUriTask was still on the default queue when its result came. */
    public static class DefaultQueueWatch
    {
        /**
         * Null until an event arrives; after that, whether a ProcessUriTask was on the default
         * queue at that moment.
         */
        Boolean stillQueued;

        /**
         * Runs for each ProcessUriTask posted to the bus and overwrites the previous answer.
         */
        public void onEvent(ProcessUriTask task)
        {
            stillQueued = TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(AppRunner.app()), ProcessUriTask.class);
        }
    }

    private static boolean queued(Class<?> type)
    {
        // Looks at the persisted queue, which is read back after a restart, not at the default
        // queue.
        return TaskQueueHelper.hasTasksOfType(PersistedTaskQueueFactory.getInstance(AppRunner.app()), type);
    }

    private static List<String> brands() throws Exception
    {
        List<String> brands = new java.util.ArrayList<String>();
        for (Crowd crowd : CrowdQueryHelper.getAllCrowds(AppRunner.app()))
        {
            brands.add(crowd.brand);
        }
        return brands;
    }

    /** The view of the given page fragment of the challenges pager, once that page is there. */
    private static View pageView(Activity challenges, Class<? extends Fragment> page, int id) throws Exception
    {
        // Keeps the last fragment that matches; a page counts only once its view exists and its
        // challenge is set.
        View[] found = new View[1];
        AppRunner.waitFor(() ->
        {
            for (Fragment fragment : ((FragmentActivity) challenges).getSupportFragmentManager().getFragments())
            {
                if (page.isInstance(fragment) && fragment.getView() != null && ((BaseChallengeFragment) fragment).getChallenge() != null)
                {
                    found[0] = fragment.getView().findViewById(id);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static java.util.Map<?, ?> submitted(File json)
    {
        try
        {
            // Parses the file as UTF-8 JSON; the IOException is wrapped because this runs inside a
            // listFiles filter, which cannot throw checked exceptions.
            return (java.util.Map<?, ?>) Json.parse(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static File testVideo() throws Exception
    {
        // Uses a new temporary folder on each call; the video is 3 seconds of 640x360 test pattern
        // at 30 fps with a sine tone.
        File video = new File(Files.createTempDirectory("crowds").toFile(), "capture.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=3:s=640x360:r=30",
                "-f", "lavfi", "-i", "sine=d=3", "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                video.getPath()).inheritIO().start();
        // ffmpeg must exit with status 0.
        assertEquals(0, ffmpeg.waitFor());
        return video;
    }

    private static String probe(File clip) throws Exception
    {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", clip.getPath()).start();
        // Output is read before waitFor so a full pipe cannot stall the process; it has the form
        // width,height, for example 1280,720.
        String out = new String(ffprobe.getInputStream().readAllBytes(), "UTF-8").trim();
        ffprobe.waitFor();
        return out;
    }

    /** The server is down: its port stays taken, so no other run's server answers there. */
    private static void holdPort() throws Exception
    {
        final ServerSocket socket = new ServerSocket();
        for (int tries = 0; ; tries++)
        {
            try
            {
                // Binds the loopback address on the stub server's default port; while something
                // else holds it, retries once a second and rethrows the failure after 601 retries,
                // about ten minutes.
                socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.DEFAULT_PORT));
                break;
            }
            catch (BindException e)
            {
                if (tries > 600)
                {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        Thread closer = new Thread(() ->
        {
            try
            {
                while (true)
                {
                    // Each connection is accepted and closed unanswered; accept throws once the
                    // socket is closed, which ends the loop.
                    socket.accept().close();
                }
            }
            catch (IOException closed)
            {
                // the port is given back
            }
        });
        // A daemon thread, so it never keeps the JVM alive.
        closer.setDaemon(true);
        closer.start();
        down = socket;
    }

    private static void serverUp() throws Exception
    {
        // The port must be released before the stub server can bind it.
        down.close();
        down = null;
        AppRunner.startServer();
    }

    /**
     * The app starts again as a new process would: the persisted queue is read back from its file,
     * then the Application starts.
     */
    private static void restart()
    {
        // Clearing the queue's static instance makes the next access rebuild it from its file, as
        // a new process would; onCreate then reruns start-up with it.
        ReflectionHelpers.setStaticField(DefaultPersistedTaskQueue.class, "instance", null);
        AppRunner.app().onCreate();
    }

    /** Forgets the process-wide singletons that hold the previous test's Application, and its bus. */
    private static void newProcess()
    {
        // Each of these static fields holds a singleton; clearing them makes the next use build a
        // new one for the current Application.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(AbstractClipMakerTask.class, "clipperQueue", null);
        ReflectionHelpers.setStaticField(Ffmpeg.class, "INSTANCE", null);
        AppRunner.freshEventBus();
    }
}
