/*
 * Drives the settings screen and the reminder alarms under Robolectric, with the local server
 * started once for the whole class. AppRunner's helpers launch activities, follow the ones they
 * start, wait for background work and read visible texts. Before each test the cached preferences
 * object is dropped and the default preferences describe a returning user, so launches land on the
 * home screen. Reminder tests enable a reminder preference and replay the boot broadcast so the
 * app schedules its alarms. They then fire the alarms through the shadow alarm manager and check
 * the notification that is posted and the alarm that follows.
 */
package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.reminder.ReminderReceiver;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.threading.tasks.TaskQueue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The settings screen's switches and handlers, the Kickstarter code check, and the
 * reminders (alarms in their windows, boot, the notification and its reschedule).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest
{
    /**
     * One hour in milliseconds. Window widths and look-ahead limits are written as multiples of
     * it, for example 24 * HOUR for a daily alarm and 7 * 24 * HOUR for a weekly one.
     */
    private static final long HOUR = 60 * 60 * 1000L;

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
    public void returningUser()
    {
        // The app keeps its preferences object for the process; each test has a new application.
        ReflectionHelpers.setStaticField(AppPreferences.class, "INSTANCE", null);
        // A finished tutorial, accepted privacy and the migration message id "migration-1" already
        // stored let AppRunner.launch() go straight to MainActivity. commit() writes
        // synchronously, so the values are in place before the test body runs.
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true)
                .putString("PREF_LAST_MIGRATION_MESSAGE_ID", "migration-1").commit();
    }

    @Test
    public void nightReminderFromHomeSetsAnAlarmInItsWindowAndBootSetsItAgain() throws Exception
    {
        // A calendar timeline titled "Daily" is created through the app's own task queue. waitFor
        // polls until the task sets its success flag, so the home screen opens with the timeline
        // already present.
        Timeline timeline = new Timeline((String) null, "", 0, Timeline.Type.Calendar);
        timeline.setTitle("Daily");
        CreateUpdateTimelineTask created = new CreateUpdateTimelineTask(timeline);
        TaskQueue.loadQueueDefault(AppRunner.app()).execute(created);
        AppRunner.waitFor(() -> created.success);
        Activity home = AppRunner.launch();
        assertEquals(MainActivity.class, home.getClass());

        // follow() is given the home screen and returns the activity it started. The class check
        // confirms that the menu item opened SettingsActivity.
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Activity settings = AppRunner.follow(home);
        assertEquals(SettingsActivity.class, settings.getClass());
        // The reminders page is found by its row text. The night switch is clicked and back is
        // pressed before idle() runs the queued main-looper work, and only then are the alarms
        // checked.
        tap(settings, "Reminders");
        settings.findViewById(R.id.check_night).performClick();
        settings.onBackPressed();
        AppRunner.idle();

        assertTrue(AppPreferences.getInstance(settings).isReminderNight());
        // Exactly one alarm is expected. assertInWindow(at, 20, 3, 24 * HOUR) requires the trigger
        // to be after now and before now plus 27 hours. It must also fall less than 3 hours plus
        // one minute after the latest 20:00 at or before it.
        ShadowAlarmManager alarms = shadowOf(settings.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertInWindow(alarm.getTriggerAtMs(), 20, 3, 24 * HOUR);
        // The data URI saved in the alarm's pending intent identifies this reminder. It is
        // compared as a whole string.
        assertEquals("http://example.com/heyo/20", shadowOf(alarm.operation).getSavedIntent().getDataString());

        // Cancelling with the same PendingIntent empties the shadow's list, so any alarm seen
        // afterwards comes from the boot broadcast. Setting the package keeps that broadcast
        // inside the app.
        settings.getSystemService(AlarmManager.class).cancel(alarm.operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppRunner.app().getPackageName()));
        AppRunner.idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertInWindow(alarms.getScheduledAlarms().get(0).getTriggerAtMs(), 20, 3, 24 * HOUR);
    }

    @Test
    public void firedReminderNotifiesOnlyWhenTodayHasNoClipAndIsRescheduled() throws Exception
    {
        // "rem_night" is written straight into the default preferences, so the night reminder is
        // on without using the settings screen. The helper's constructor then replays boot to
        // schedule the alarm.
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit().putBoolean("rem_night", true).commit();
        ReminderBootResetAlarms alarms = new ReminderBootResetAlarms();
        ShadowAlarmManager.ScheduledAlarm night = alarms.only();

        // With no clip stored for today, firing must post a notification under
        // ReminderReceiver.JEAN_VALJEAN. It must be titled "Clip reminder", use a text from the
        // reminderText array and open MainActivity.
        alarms.shadow.fireAlarm(night);
        AppRunner.idle();
        Notification notification = shadowOf(alarms.notifications()).getNotification(ReminderReceiver.JEAN_VALJEAN);
        assertNotNull(notification);
        assertEquals("Clip reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        List<String> texts = Arrays.asList(AppRunner.app().getResources().getStringArray(R.array.reminderText));
        assertTrue(texts.contains(notification.extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // After firing, only() requires exactly one scheduled alarm, and it must again fall
        // between 20:00 and 23:00.
        assertInWindow(alarms.only().getTriggerAtMs(), 20, 3, 24 * HOUR);

        // A clip made today: the next firing posts nothing but still sets the next alarm.
        alarms.notifications().cancelAll();
        // Robolectric's framework clock starts in 1970: the device's date becomes today's.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Today's date from DayHelper is stored as the latest clip time, and this is read against
        // the device clock set just above.
        AppPreferences.getInstance(AppRunner.app()).setLatestClipTime(DayHelper.getToday());
        alarms.shadow.fireAlarm(alarms.only());
        AppRunner.idle();
        // The shadow notification manager's size() counts the posted notifications. cancelAll()
        // cleared the earlier one, so zero means this firing posted nothing, while one alarm must
        // still remain in its window.
        assertEquals(0, shadowOf(alarms.notifications()).size());
        assertInWindow(alarms.only().getTriggerAtMs(), 20, 3, 24 * HOUR);
    }

    @Test
    public void weeklyRemindersAreSetForTheComingSundayAndFridayAndOpenCrowds() throws Exception
    {
        // Turning on "rem_crowds_biweekly" alone must produce two alarms, one per weekday.
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit().putBoolean("rem_crowds_biweekly", true).commit();
        ReminderBootResetAlarms alarms = new ReminderBootResetAlarms();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.shadow.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Holds the non-Sunday alarm so it can be fired after the loop. The assertions inside the
        // loop make sure it is set before it is used.
        ShadowAlarmManager.ScheduledAlarm friday = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
        {
            // Each trigger time is loaded into a Calendar in the default time zone so its weekday
            // can be read.
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            String data = shadowOf(alarm.operation).getSavedIntent().getDataString();
            // The alarm whose data ends in "/73" must fall on a Sunday from 09:00 to just before
            // 10:01. The other alarm must carry the ".../78" URI and fall on a Friday from 16:00
            // to just before 19:01.
            if (data.endsWith("/73"))
            {
                assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
                // The limit of one week accepts any coming weekday. With hours set to 1, the
                // window runs from 09:00 up to one hour and one minute later.
                assertInWindow(alarm.getTriggerAtMs(), 9, 1, 7 * 24 * HOUR);
            }
            else
            {
                assertEquals("http://example.com/heyo/78", data);
                assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
                assertInWindow(alarm.getTriggerAtMs(), 16, 3, 7 * 24 * HOUR);
                friday = alarm;
            }
        }

        // Firing the Friday alarm must post the day-two text with an intent that opens
        // CrowdsActivity. Afterwards two alarms must still be scheduled.
        alarms.shadow.fireAlarm(friday);
        AppRunner.idle();
        Notification notification = shadowOf(alarms.notifications()).getNotification(ReminderReceiver.JEAN_VALJEAN);
        assertEquals(AppRunner.app().getString(R.string.reminder_biweekly_day_two), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CrowdsActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, alarms.shadow.getScheduledAlarms().size());
    }

    /**
     * Each click toggles one preference, which is read back through the same AppPreferences
     * instance. The assertions expect the banner to start on, and wifi-only and native processing
     * to start off, so a single click flips each one.
     */
    @Test
    public void eachSwitchChangesItsPreference()
    {
        // The green-line row shows only once the fix is on.
        AppPreferences prefs = AppPreferences.getInstance(AppRunner.app());
        // This is set before the activity is built, so the screen has the value when it lays out
        // its rows.
        prefs.setFixGreenLine(true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Release builds show "Version 2.6.3". Other builds append a space and the build type, for
        // example "Version 2.6.3 debug".
        assertTrue(AppRunner.visibleTexts(settings).contains("Version 2.6.3" + ("release".equals(BuildConfig.BUILD_TYPE) ? "" : " " + BuildConfig.BUILD_TYPE)));

        settings.findViewById(R.id.settings_banner_switch).performClick();
        assertFalse(prefs.getIsShowBanner());
        settings.findViewById(R.id.check_sync_wifi).performClick();
        assertTrue(prefs.isWifiOnly());
        settings.findViewById(R.id.video_size_switch).performClick();
        // A single click on the size switch sets the height to 720, and the description text
        // changes to "720p".
        assertEquals(720, prefs.getVideoHeight());
        assertEquals("720p", ((TextView) settings.findViewById(R.id.video_size_desc)).getText().toString());
        // isShown() is false if the view or any ancestor is hidden, so both rows must actually be
        // visible before they are clicked.
        assertTrue(settings.findViewById(R.id.check_nativecompile).isShown());
        settings.findViewById(R.id.check_nativecompile).performClick();
        assertTrue(prefs.useNativeProcessing());
        assertTrue(settings.findViewById(R.id.check_green_line).isShown());
        settings.findViewById(R.id.check_green_line).performClick();
        // Clicking the green-line row turns off the setting that was switched on before the
        // activity was built.
        assertFalse(prefs.shouldFixGreenLine());
    }

    @Test
    public void wrongKickstarterCodeIsRefusedWithItsMessage()
    {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "Backers");
        // The "Backers" row opens a page whose action-bar title reads "Supporters".
        assertEquals("Supporters", ((SettingsActivity) settings).getSupportActionBar().getTitle().toString());

        ((EditText) settings.findViewById(R.id.kickstarter_email)).setText("backer@example.com");
        // Both an empty code and "abcde" must show the mismatch message and leave the super flag
        // unset. idle() runs between the click and the checks so that queued work finishes first.
        for (String code : new String[]{"", "abcde"})
        {
            ((EditText) settings.findViewById(R.id.kickstarter_code)).setText(code);
            settings.findViewById(R.id.kickstarter_check).performClick();
            AppRunner.idle();
            assertTrue(AppRunner.visibleTexts(settings).contains("That code does not match this e-mail."));
            assertFalse(AppPreferences.getInstance(settings).isSuper());
        }
        // After the failed checks, the status line still shows the enter-code prompt.
        assertEquals(settings.getString(R.string.kickstarter_enter_code),
                ((TextView) settings.findViewById(R.id.kickstarter_status)).getText().toString());
    }

    @Test
    public void handlersOpenTheirScreensLinksMailAndSync()
    {
        // Each tap runs idle() and then reads the next started intent, so the taps and their
        // checks must stay paired in this order.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tap(settings, "Rate the app");
        // The rating row opens a market URI built from the app's own package name.
        assertEquals("market://details?id=" + settings.getPackageName(), nextStarted().getDataString());
        tap(settings, "Website");
        assertEquals(settings.getString(R.string.settings_website_url), nextStarted().getDataString());
        tap(settings, "Contact support");
        // The support row starts an intent that carries the mail intent as its EXTRA_INTENT. That
        // inner intent is a SENDTO to the support address, and its text includes a debug-info
        // block.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + settings.getString(R.string.settings_contact_support_url), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("---Debug Info---"));

        tap(settings, "Sync now");
        // Sync now starts no activity. Instead it must leave exactly one pending job whose extras
        // contain "force_sync".
        List<JobInfo> jobs = settings.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).getExtras().containsKey("force_sync"));

        tap(settings, "Storage");
        assertEquals(StorageSelectorActivity.class.getName(), nextStarted().getComponent().getClassName());

        tap(settings, "About");
        assertTrue(AppRunner.visibleTexts(settings).contains("Version 2.6.3"));
        // tap() searches only shown views, so back must close the About page before the Libraries
        // row can be found.
        settings.onBackPressed();
        AppRunner.idle();
        tap(settings, "Libraries");
        // The library row opens that library's project page.
        settings.findViewById(R.id.libs_gson).performClick();
        assertEquals("https://github.com/google/gson", nextStarted().getDataString());
        settings.onBackPressed();
        AppRunner.idle();
        // After the second back the title is "Settings" again, which shows that each sub-page
        // returns to the main list.
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
    }

    /** Sets the alarms as the app does on a preference change, and reads them back. */
    private static class ReminderBootResetAlarms
    {
        /**
         * The shadow wraps the application's AlarmManager, and every helper method reads that one
         * alarm list.
         */
        final ShadowAlarmManager shadow = shadowOf(AppRunner.app().getSystemService(AlarmManager.class));

        ReminderBootResetAlarms()
        {
            // Building the helper sends the boot broadcast and idles, so alarms for the reminder
            // preferences already written are scheduled. Those preferences must therefore be
            // written before construction.
            AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppRunner.app().getPackageName()));
            AppRunner.idle();
        }

        ShadowAlarmManager.ScheduledAlarm only()
        {
            // Fails unless exactly one alarm is scheduled, and then returns that alarm.
            assertEquals(1, shadow.getScheduledAlarms().size());
            return shadow.getScheduledAlarms().get(0);
        }

        NotificationManager notifications()
        {
            // Reads the application's notification service fresh on each call.
            return AppRunner.app().getSystemService(NotificationManager.class);
        }
    }

    /** The alarm lies in the future, within limit, at hourOfDay:00 plus less than hours hours. */
    private static void assertInWindow(long at, int hourOfDay, int hours, long limit)
    {
        // The upper bound lets an alarm sit a whole window past one period. For the daily 20:00
        // window with 3 hours, the trigger can be at most 27 hours ahead.
        long now = System.currentTimeMillis();
        assertTrue("alarm in the past", at > now);
        assertTrue("alarm too late", at < now + limit + hours * HOUR);
        // start becomes the given hour, at 00:00.000, on the alarm's own day.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(at);
        start.set(Calendar.HOUR_OF_DAY, hourOfDay);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // If that time is after the alarm, start moves back one day. For example, an alarm at
        // 01:30 with hour 20 is measured from 20:00 on the day before.
        if (start.getTimeInMillis() > at)
        {
            start.add(Calendar.DAY_OF_YEAR, -1);
        }
        // The alarm must fall less than hours hours plus 60,000 ms after start. With hours 3 from
        // 20:00, that means before 23:01.
        assertTrue("alarm outside its window", at - start.getTimeInMillis() < hours * HOUR + 60000);
    }

    private static Intent nextStarted()
    {
        // Consumes the next intent that the application shadow recorded as started, and fails if
        // there is none.
        Intent intent = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Taps the shown row with this text, as a user would. */
    private static void tap(Activity activity, String text)
    {
        // The search starts at the window's decor view, and the row's text is used as the failure
        // message if no row is found.
        View row = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, row);
        row.performClick();
        AppRunner.idle();
    }

    private static View find(View view, String text)
    {
        // A match must be shown, clickable, a TextView and have exactly the same full text. A
        // plain label inside a clickable row does not match.
        if (view.isShown() && view.isClickable() && view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        // The tree is searched depth-first in child order, and the first match wins.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        // Returns null when nothing in this subtree matches.
        return null;
    }
}
