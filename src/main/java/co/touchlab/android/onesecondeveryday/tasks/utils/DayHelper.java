/*
 * Converts between Day, a compact digit string (four-digit year, then two-digit month, then
 * two-digit day) and Calendar, and builds display strings. The month is kept 0-based, as Calendar
 * uses it. setCalToDay hands day.month straight to Calendar.set, calToString writes Calendar.MONTH
 * unchanged, and getFormattedDateString adds 1 only for display. All helpers that use a calendar
 * share one GregorianCalendar per thread, so each call overwrites the fields the previous call set
 * on that thread.
 */
package co.touchlab.android.onesecondeveryday.tasks.utils;

import android.text.format.DateUtils;
import android.util.Pair;

import co.touchlab.android.onesecondeveryday.tasks.data.Day;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DayHelper
{
    /**
     * One calendar per thread, created lazily by getCal; every helper on the same thread reuses
     * and mutates it.
     */
    private static ThreadLocal<Calendar> cal = new ThreadLocal<Calendar>();

    private static Calendar getCal()
    {
        Calendar tmp = cal.get();
        if(tmp == null)
        {
            tmp = new GregorianCalendar();
            cal.set(tmp);
        }
        return tmp;
    }

    public static Day fromInt(int i)
    {
        return fromString(Integer.toString(i));
    }

    /**
     * Expects the eight-digit form: the first four characters are the year, the middle two of the
     * last four are the month, and the last two are the day. For example "yyyy0309" gives month 3
     * and day 9. Input of another length parses the wrong fields or throws NumberFormatException.
     */
    public static Day fromString(String s)
    {
        int year = Integer.parseInt(StringUtils.left(s, 4));
        int month = Integer.parseInt(StringUtils.left(StringUtils.right(s, 4), 2));
        int day = Integer.parseInt(StringUtils.right(s, 2));
        return new Day(year, month, day);
    }

    /**
     * Month and day are zero-padded to two digits, so the result has the layout fromString
     * expects. Month 3 and day 9 append "0309" after the year. The year itself is not padded.
     */
    public static String fromDay(Day day)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(day.year);
        String mon = Integer.toString(day.month);
        if(mon.length() == 1)
        {
            mon = "0" + mon;
        }
        stringBuilder.append(mon);
        String d = Integer.toString(day.day);
        if(d.length() == 1)
        {
            d = "0" + d;
        }
        stringBuilder.append(d);
        return stringBuilder.toString();
    }

    /**
     * Parses the int like fromString and returns the year as text, plus the month abbreviation in
     * US English.
     */
    public static Pair<String, String> getYearMonth(int day)
    {
        Day dayObj = fromString(Integer.toString(day));
        setCalToDay(dayObj);
        return new Pair<String, String>(Integer.toString(dayObj.year), getCal().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US));
    }

    public static String getDayOfWeekAbbr(Day day)
    {
        setCalToDay(day);
        return getCal().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
    }

    /**
     * Only the date fields are set. Hour, minute and the rest keep whatever an earlier call left
     * in the shared calendar.
     */
    public static void setCalToDay(Day day)
    {
        getCal().set(day.year, day.month, day.day);
    }

    public static String getMonthAbbr(Day day)
    {
        setCalToDay(day);
        return getCal().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
    }

    public static int calToInt(Calendar cal)
    {
        String string = calToString(cal);
        return Integer.parseInt(string);
    }

    /**
     * Writes Calendar.MONTH as is (0-based), so fromString on the result gives back a Day with the
     * same month value setCalToDay would use.
     */
    public static String calToString(Calendar cal)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(cal.get(Calendar.YEAR));
        String mon = Integer.toString(cal.get(Calendar.MONTH));
        if(mon.length() == 1)
        {
            mon = "0" + mon;
        }
        stringBuilder.append(mon);
        String d = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        if(d.length() == 1)
        {
            d = "0" + d;
        }
        stringBuilder.append(d);
        return stringBuilder.toString();
    }

    /**
     * Returns the shared per-thread calendar, not a copy. The caller must read it before calling
     * another DayHelper method on the same thread.
     */
    public static Calendar toZeroCal(Day day)
    {
        Calendar cal = getCal();
        cal.set(Calendar.YEAR, day.year);
        cal.set(Calendar.MONTH, day.month);
        cal.set(Calendar.DAY_OF_MONTH, day.day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }


    public static String getPrettyDateStringNoComma(Day day)
    {
        return getMonthAbbr(day) + " " + day.day + " " + day.year;
    }

    public static String getPrettyDateString(Day day)
    {
        return getMonthAbbr(day) + " " + day.day + ", " + day.year;
    }

    public static String getFormattedDateString(Day day)
    {
        return getFormattedDateString(day, "/");
    }

    public static String getFormattedDateString(Day day, String separator)
    {
        StringBuilder stringBuilder = new StringBuilder();

        // Adds 1 to turn the 0-based month into a display month. Month and day are not padded, so
        // month 2, day 7 shows as "3/7/" followed by the year.
        stringBuilder.append(day.month + 1).append(separator).append(day.day).append(separator).append(day.year);

        return stringBuilder.toString();
    }

    public static long dmyDateToMillisAtDaysBeginning(Day d)
    {
            Calendar cal = toZeroCal(d);
            return cal.getTimeInMillis();
    }

    public static boolean isToday(Day day)
    {
        // The date comes from day, and the time of day is whatever the shared calendar last held.
        // DateUtils.isToday then checks those millis against the current day.
        DayHelper.setCalToDay(day);
        return DateUtils.isToday(getCal().getTimeInMillis());
    }

    public static Day getToday()
    {
        // Sets the shared calendar to now, then round-trips it through the string form to get a
        // Day with the 0-based month.
        Calendar cal = getCal();
        cal.setTime(new Date());
        return DayHelper.fromString(DayHelper.calToString(cal));
    }
}
