/*
 * Shows the reminder notification when an alarm from ReminderBootReset fires, with the work done
 * inside its base class's wake-lock callback. It first sets the next alarms, then gives up if a
 * clip has already been recorded for today. Otherwise it reads the alarm id back from the intent's
 * data URI. The two weekly ids get their own message and open CrowdsActivity; all other ids get a
 * random message and open MainActivity. The notification is posted under one fixed id, so a new
 * reminder replaces the previous one and clearNotification removes it.
 */
package co.touchlab.android.onesecondeveryday.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import co.touchlab.android.onesecondeveryday.CrowdsActivity;
import co.touchlab.android.onesecondeveryday.MainActivity;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.util.WakeLockBroadcastReceiver;

import java.util.Random;

public class ReminderReceiver extends WakeLockBroadcastReceiver {
    /**
     * This single id is shared by notify and clearNotification, so at most one reminder
     * notification is shown at a time.
     */
    public static final int JEAN_VALJEAN = 24601;

    /**
     * Rescheduling happens before any early return, so the alarm chain continues on days when no
     * notification is shown.
     */
    @Override
    public void onReceiveWithLock(Context context, Intent intent) {
        // schedule repeated alarm
        ReminderBootReset.scheduleAlarms(context);

        // search for clips
        if (findClipsForToday(context)) {
            TouchlabLog.d(ReminderReceiver.class, "No reminder for today. Clips found.");
            return;
        }

        // build notification
        boolean isWeeklyDayOne = isCrowdsReminder(intent, ReminderBootReset.WEEK_DAY_ONE);
        // Both checks parse the same URI, so at most one of them is true; daily hour ids make both
        // false.
        boolean isWeeklyDayTwo = isCrowdsReminder(intent, ReminderBootReset.WEEK_DAY_TWO);

        String reminderTitle = context.getResources().getString(R.string.reminder_title);

        String reminderMessage;
        if (isWeeklyDayOne)
            reminderMessage = context.getResources().getString(R.string.reminder_biweekly_day_one);
        else if (isWeeklyDayTwo)
            reminderMessage = context.getResources().getString(R.string.reminder_biweekly_day_two);
        else {
            // The reminderText array must not be empty, because nextInt(0) throws.
            String[] reminders = context.getResources().getStringArray(R.array.reminderText);
            int index = new Random().nextInt(reminders.length);
            reminderMessage = reminders[index];
        }
        Class<?> activityClass = isWeeklyDayOne || isWeeklyDayTwo ? CrowdsActivity.class : MainActivity.class;
        Intent resultIntent = new Intent(context, activityClass)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the activity in the
        // task instead of stacking a new one on top of it.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        Notification notif;
        // From Jelly Bean on, the platform BigTextStyle lets long messages expand. Older versions
        // fall back to the compat builder, which shows the message on a single line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notif = new Notification.BigTextStyle(
                    new Notification.Builder(context)
                            .setContentTitle(reminderTitle)
                            .setContentText(reminderMessage)
                            .setSmallIcon(R.drawable.ic_stat_main)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent)
                            .setLargeIcon(icon))
                    .bigText(reminderMessage)
                    .build();
        } else {
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_main)
                    .setLargeIcon(icon)
                    .setContentTitle(reminderTitle)
                    .setContentText(reminderMessage)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    ;

            notif = notifBuilder.build();
        }

        mNotificationManager.notify(JEAN_VALJEAN, notif);
    }

    /**
     * The data must be the prefix followed by an integer, otherwise this throws. For example,
     * ".../78" parses to 78, which equals 72 + FRIDAY, so the result is true for WEEK_DAY_TWO.
     */
    private boolean isCrowdsReminder(Intent intent, int dayOfWeek) {
        String pendingIdString = intent.getData().toString().replace("http://example.com/heyo/", "");
        int pendingId = Integer.parseInt(pendingIdString);
        return pendingId == ReminderBootReset.BIWEEKLY + dayOfWeek;
    }

    public static void clearNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(JEAN_VALJEAN);
    }

    /**
     * Returns true when the latest clip day stored in preferences is today according to DayHelper,
     * which suppresses the reminder.
     */
    private static boolean findClipsForToday(Context context) {
        Day latestDay = AppPreferences.getInstance(context).getLatestClipDay();
        return DayHelper.isToday(latestDay);
    }
}
