/*
 * Walks the app's start-up from the launcher, with the server started once for the class. The
 * screen order is checked against AppRunner.seen, which is compared with lists of activity
 * classes. Before each test the event bus is replaced and seen is cleared, so each test's list
 * starts empty.
 */
package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.migration.MigrationAnnouncementActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * A new user walks from the launcher through the tutorial and the privacy screen to the home
 * screen; a returning user goes straight home; a migration message is shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest
{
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
    public void clear()
    {
        // A fresh bus and an empty seen list keep events and screens from an earlier test out of
        // this test's assertions.
        AppRunner.freshEventBus();
        AppRunner.seen.clear();
    }

    private static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(AppRunner.app());
    }

    @Test
    public void newUserSeesTutorialThenPrivacyThenHome() throws Exception
    {
        Activity screen = AppRunner.launch();
        assertEquals(TutorialActivity.class, screen.getClass());

        screen.findViewById(R.id.skip).performClick();
        // waitFor polls until skipping has stored "tutorial" as true, and only then follows to the
        // next screen.
        AppRunner.waitFor(() -> prefs().getBoolean("tutorial", false));
        screen = AppRunner.follow(screen);
        assertEquals(PrivacyActivity.class, screen.getClass());

        screen.findViewById(R.id.usage_data_checkbox).performClick();
        screen.findViewById(R.id.agree_button).performClick();
        // Checking the usage-data box before agreeing stores PREF_DISABLE_TRACKING as true.
        assertEquals(true, prefs().getBoolean("PREF_DISABLE_TRACKING", false));
        AppRunner.followUntil(screen, MainActivity.class);
        // The login activity appears twice, once at launch ahead of the tutorial and again after
        // privacy ahead of home. Only the first five entries are compared.
        assertEquals(Arrays.asList(GoogleDriveLoginActivity.class, TutorialActivity.class, PrivacyActivity.class,
                GoogleDriveLoginActivity.class, MainActivity.class), AppRunner.seen.subList(0, 5));
    }

    @Test
    public void returningUserGoesHomeAndSeesTheMigrationMessageOnce() throws Exception
    {
        prefs().edit().putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        Activity message = AppRunner.followUntil(AppRunner.launch(), MigrationAnnouncementActivity.class);
        assertEquals(Arrays.asList(GoogleDriveLoginActivity.class, MainActivity.class, MigrationAnnouncementActivity.class),
                AppRunner.seen);
        assertEquals("Your diary is moving", ((android.widget.TextView) message.findViewById(R.id.title_text)).getText().toString());
        message.findViewById(R.id.cross_button).performClick();
        // Closing the message stores its id "migration-1".
        assertEquals("migration-1", AppPreferences.getInstance(AppRunner.app()).getLastMigrationMessageId());

        AppRunner.seen.clear();
        Activity again = AppRunner.launch();
        Thread.sleep(2000);
        AppRunner.follow(again);
        // With the id stored, the second launch records only the login screen and home, and no
        // message screen.
        assertEquals(Arrays.asList(GoogleDriveLoginActivity.class, MainActivity.class), AppRunner.seen);
    }
}
