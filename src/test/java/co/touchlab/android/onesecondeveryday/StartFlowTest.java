package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.migration.MigrationAnnouncementActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        AppRunner.waitFor(() -> prefs().getBoolean("tutorial", false));
        screen = AppRunner.follow(screen);
        assertEquals(PrivacyActivity.class, screen.getClass());

        screen.findViewById(R.id.usage_data_checkbox).performClick();
        screen.findViewById(R.id.agree_button).performClick();
        assertEquals(true, prefs().getBoolean("PREF_DISABLE_TRACKING", false));
        screen = AppRunner.follow(screen);
        AppRunner.waitFor(() -> shadowOf(AppRunner.app()).peekNextStartedActivity() != null);
        screen = AppRunner.follow(screen);
        assertEquals(MainActivity.class, screen.getClass());
    }

    @Test
    public void returningUserGoesHomeAndSeesTheMigrationMessageOnce() throws Exception
    {
        prefs().edit().putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        Activity screen = AppRunner.launch();
        assertEquals(MainActivity.class, screen.getClass());

        AppRunner.waitFor(() -> shadowOf(AppRunner.app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(MigrationAnnouncementActivity.class.getName(), next.getComponent().getClassName());
        Activity message = AppRunner.start(next);
        assertEquals("Your diary is moving", ((android.widget.TextView) message.findViewById(R.id.title_text)).getText().toString());
        message.findViewById(R.id.cross_button).performClick();
        assertEquals("migration-1", AppPreferences.getInstance(AppRunner.app()).getLastMigrationMessageId());

        Activity again = AppRunner.launch();
        assertEquals(MainActivity.class, again.getClass());
        Thread.sleep(1000);
        AppRunner.idle();
        assertNull(shadowOf(AppRunner.app()).peekNextStartedActivity());
    }
}
