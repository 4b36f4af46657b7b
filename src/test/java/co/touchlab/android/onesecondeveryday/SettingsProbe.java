package co.touchlab.android.onesecondeveryday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.preference.PreferenceManager;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
import co.touchlab.android.threading.tasks.TaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsProbe
{
    @Test
    public void a() throws Exception
    {
        ReflectionHelpers.setStaticField(AppPreferences.class, "INSTANCE", null);
        AppRunner.startServer();
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit().putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        Timeline timeline = new Timeline((String) null, "", 0, Timeline.Type.Calendar);
        timeline.setTitle("Daily");
        final CreateUpdateTimelineTask task = new CreateUpdateTimelineTask(timeline);
        TaskQueue.loadQueueDefault(AppRunner.app()).execute(task);
        AppRunner.waitFor(() -> task.success);
        Activity screen = AppRunner.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        for (int i = 0; i < 50; i++) { AppRunner.idle(); Thread.sleep(50); }
        for (String text : AppRunner.visibleTexts(screen)) System.out.println("  " + text);
        AppRunner.screenshot(screen, new File("target-settings/home.png"));
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        Activity settings = AppRunner.follow(screen);
        System.out.println("Screen: " + settings.getClass().getName());
        for (String text : AppRunner.visibleTexts(settings)) System.out.println("  " + text);
        AppRunner.screenshot(settings, new File("target-settings/settings.png"));
        ((SettingsActivity) settings).onRemindersClick(null);
        AppRunner.idle();
        for (String text : AppRunner.visibleTexts(settings)) System.out.println("  " + text);
        settings.findViewById(R.id.check_night).performClick();
        settings.onBackPressed();
        AppRunner.idle();
        System.out.println("night=" + AppPreferences.getInstance(settings).isReminderNight());
        AlarmManager am = (AlarmManager) settings.getSystemService(AlarmManager.class);
        System.out.println("alarms=" + shadowOf(am).getScheduledAlarms());
        ((SettingsActivity) settings).onStorageClick(null);
        Activity storage = AppRunner.follow(settings);
        for (String text : AppRunner.visibleTexts(storage)) System.out.println("  " + text);
        AppRunner.screenshot(storage, new File("target-settings/storage.png"));
        AppRunner.stopServer();
    }
}
