/*
 * Keeps the reminder alarms in step with the user's settings. Each time it receives a broadcast,
 * or when scheduleAlarms is called directly, it cancels all seven reminder alarms and then sets
 * again only those the AppPreferences flags enable. Each alarm is a one-shot exact alarm that
 * sends a broadcast to ReminderReceiver, and ReminderReceiver calls scheduleAlarms again when it
 * fires, so the single alarms chain into daily or weekly repeats. Alarms are told apart only by a
 * numeric id in the intent's data URI. Daily reminders use the hour as their id, and weekly ones
 * use BIWEEKLY plus the weekday.
 */
package co.touchlab.android.onesecondeveryday.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class ReminderBootReset extends BroadcastReceiver {
    /**
     * The hour constants are both the start hour of a daily window and that alarm's id.
     */
    public static final int HOUR_MORNING = 6;
    public static final int HOUR_MIDDAY = 12;
    public static final int HOUR_EVENING = 17;
    public static final int HOUR_LATE = 23;
    public static final int HOUR_NIGHT = 20;
    /**
     * Added to a Calendar weekday to form a weekly alarm id: 72 + SUNDAY (1) gives 73 and 72 +
     * FRIDAY (6) gives 78, so neither can equal an hour id in 0 to 23.
     */
    public static final int BIWEEKLY = 72;
    public static final int LEAP_SECOND = 999;
    public static final int LEAP_SECOND_29 = LEAP_SECOND - 1;

    public static final int WEEK_DAY_ONE = Calendar.SUNDAY;
    public static final int WEEK_DAY_TWO = Calendar.FRIDAY;
    public static final int WEEK_DAY_ONE_HOUR = 9;
    public static final int WEEK_DAY_TWO_HOUR = 16;

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleAlarms(context);
    }

    /**
     * Called from onReceive and from ReminderReceiver every time a reminder fires, which keeps the
     * one-shot alarms recurring.
     */
    public static void scheduleAlarms(Context context) {
        AppPreferences pref = AppPreferences.getInstance(context);
        // Cancelling every id first is what turns off a reminder the user has disabled, because
        // those ids are not set again below.
        cancelAlarm(context, HOUR_MORNING);
        cancelAlarm(context, HOUR_MIDDAY);
        cancelAlarm(context, HOUR_EVENING);
        cancelAlarm(context, HOUR_LATE);
        cancelAlarm(context, HOUR_NIGHT);
        cancelAlarm(context, BIWEEKLY + WEEK_DAY_ONE);
        cancelAlarm(context, BIWEEKLY + WEEK_DAY_TWO);

        if (pref.isReminderMorning()) {
            // The last argument is the window length in hours. Morning fires at some point from
            // 6:00 to before 12:00, midday from 12:00 to 17:00, evening and night cover three
            // hours each, and late runs from 23:00 into 02:00 of the next day.
            addDaily(context, HOUR_MORNING, 6);
        }
        if (pref.isReminderMidday()) {
            addDaily(context, HOUR_MIDDAY, 5);
        }
        if (pref.isReminderEvening()) {
            addDaily(context, HOUR_EVENING, 3);
        }
        if (pref.isReminderLate()) {
            addDaily(context, HOUR_LATE, 3);
        }
        if (pref.isReminderNight()) {
            addDaily(context, HOUR_NIGHT, 3);
        }
        if (pref.isReminderBiweekly()) {
            // A window of 0 makes Sunday fire at exactly 9:00, while Friday fires at a random
            // moment between 16:00 and 19:00.
            addWeekly(context, WEEK_DAY_ONE, WEEK_DAY_ONE_HOUR, 0);
            addWeekly(context, WEEK_DAY_TWO, WEEK_DAY_TWO_HOUR, 3);
        }
    }

    /**
     * The cancel matches because the intent is rebuilt with the same component, data URI and
     * request code.
     */
    private static void cancelAlarm(Context context, int hourOfDay) {
        PendingIntent pendingIntent = createReminderPendingIntent(context, hourOfDay);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The time is in epoch milliseconds. RTC_WAKEUP wakes the device, and setting an equal
     * PendingIntent again replaces the earlier alarm.
     */
    private static void addAlarm(Context context, int hoursOfDay, long time) {
        String str = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(time);
        TouchlabLog.d(ReminderBootReset.class, "Reminder alarm set to " + str);
        PendingIntent pendingIntent = createReminderPendingIntent(context, hoursOfDay);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    /**
     * The offset is drawn from 0 up to, but not including, hoursDuration hours in milliseconds.
     * For example, 6 hours gives a bound of 21,600,000 ms. hoursDuration must be at least 1
     * because Random.nextInt throws on 0.
     */
    private static void addDaily(Context context, int hourOfDay, int hoursDuration) {
        // random offset within the given number of hours
        int offset = new Random().nextInt(1000 * 60 * 60 * hoursDuration);

        // Only the hour and minute are set, so the seconds and milliseconds keep the current
        // clock's values.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, 0);

        // The test uses the window start and ignores the offset. For example, at 14:30 the midday
        // start of 12:00 today has passed, so the alarm goes to 12:00 tomorrow plus the offset,
        // even if part of today's window is still ahead.
        if (cal.before(new GregorianCalendar()))
            cal.add(Calendar.DAY_OF_YEAR, 1);

        addAlarm(context, hourOfDay, cal.getTimeInMillis() + offset);
    }

    /**
     * Targets the given weekday within the calendar's current week, or next week's when that
     * moment has already passed.
     */
    private static void addWeekly(Context context, int dayOfWeek, int hourOfDay, int hoursDuration) {
        // A window of 0 skips Random entirely, because nextInt(0) would throw.
        int offset = hoursDuration > 0 ? new Random().nextInt(1000 * 60 * 60 * hoursDuration) : 0;

        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, 0);
        // Once this week's moment has passed, the alarm moves to next week, as daily ones move to
        // tomorrow; otherwise the reschedule on firing would end the weekly reminder.
        if (cal.before(new GregorianCalendar()))
            cal.add(Calendar.WEEK_OF_YEAR, 1);
        addAlarm(context, BIWEEKLY + dayOfWeek, cal.getTimeInMillis() + offset);
    }

    /**
     * All reminders share one request code, so PendingIntent matching tells them apart only by the
     * data URI, and FLAG_UPDATE_CURRENT reuses the matching one. ReminderReceiver.isCrowdsReminder
     * strips this same URI prefix to read the id back.
     */
    private static PendingIntent createReminderPendingIntent(Context context, int pendingId) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setData(Uri.parse("http://example.com/heyo/"+ pendingId));
        return PendingIntent.getBroadcast(context, 112357, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
