/*
 * Holds a calendar date as day of month, zero-based month and year, and packs them into one int,
 * 10000 * year + 100 * month + day. That int serves as the hash, the sort key and the day id used
 * by other code. Static helpers convert between the packed int and dates. The constructors fill
 * the fields from explicit values, a Calendar or a Parcel, derive the US short weekday name, and
 * lock on the calendar they read. Day-count arithmetic uses fresh GregorianCalendars with cleared
 * time fields.
 */
package co.touchlab.android.onesecondeveryday.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * An (immutable) object that represents a date in terms of its day, month, and year.
 * A composition of {@link java.util.Date} and {@link java.util.Calendar} fields without
 * the additional time calculations these objects have built-in.
 */
public final class DmyDate implements Parcelable, Comparable<DmyDate> {

    /**
     * Reads under the calendar's lock so all three fields come from one state; for 15 March 2013,
     * MONTH is 2, giving 20130215.
     */
    public static int getRepresentation(final Calendar calendar) {
        synchronized (calendar) {
            return 10000 * calendar.get(Calendar.YEAR) + 100 * calendar.get(Calendar.MONTH) + calendar
                    .get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Splits the packed int back into fields: for 20130215, year is 20130215 / 10000 = 2013, the
     * remainder is 215, month is 215 / 100 = 2 and day is 215 % 100 = 15.
     */
    public static DmyDate dmyDateFromRepresentation(final int representation) {
        final int y = representation / 10000;
        final int md = representation % 10000;
        final int m = md / 100;
        final int d = md % 100;

        return new DmyDate(d, m, y);
    }

    /**
     * Integer.valueOf throws NumberFormatException, a subclass of IllegalArgumentException, for
     * non-numeric text; the range assert runs only when assertions are enabled.
     */
    public static DmyDate dmyDateFromRepresentation(final String representation) throws IllegalArgumentException {

        final int value = Integer.valueOf(representation);
        assert (10000000 < value && 99999999 > value);

        return dmyDateFromRepresentation(value);
    }

    /**
     * Equals 1, the difference between two consecutive Calendar month constants.
     */
    public static final int FIRST_OF_MONTH = Calendar.FEBRUARY - Calendar.JANUARY;

    /**
     * Used by the field constructor to find the weekday; each use is synchronized because the
     * instance is static and Calendar is not thread-safe.
     */
    private static final Calendar sCalendar = new GregorianCalendar();

    public final int dayOfMonth;

    public final int month;

    public final int year;

    public final String dayOfWeek;

    /**
     * Packed value 10000 * year + 100 * month + day, returned as the representation and used for
     * equality and ordering.
     */
    private final int hash;

    public DmyDate(final int dayOfMonth, final int month, int year) {
        this.dayOfMonth = dayOfMonth;
        this.month = month;
        // Years below 1000 gain 2000, so 13 becomes 2013; this runs before the hash is computed,
        // so the field and the packed value agree.
        if (year < 1000) {
            year = year + 2000;
        }
        this.year = year;

        this.hash = computeHash(dayOfMonth, this.month, this.year);

        synchronized (sCalendar) {
            sCalendar.set(this.year, this.month, this.dayOfMonth);
            this.dayOfWeek = sCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        }
    }

    /**
     * Moves the caller's calendar to timeMillis, leaving it changed, and reads the date in that
     * calendar's time zone.
     */
    public DmyDate(final Calendar calendar, final long timeMillis) {
        synchronized (calendar) {
            calendar.setTimeInMillis(timeMillis);

            this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            this.month = calendar.get(Calendar.MONTH);
            this.year = calendar.get(Calendar.YEAR);

            this.hash = computeHash(dayOfMonth, this.month, this.year);

            this.dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        }
    }

    /**
     * Construct a DmyDate using a calendar object with fields set.
     */
    public DmyDate(final Calendar calendar) {
        synchronized (calendar) {
            this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            this.month = calendar.get(Calendar.MONTH);
            this.year = calendar.get(Calendar.YEAR);

            this.hash = computeHash(dayOfMonth, this.month, this.year);

            this.dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        }
    }

    public DmyDate(final DmyDate dmyDate) {
        this(dmyDate.dayOfMonth, dmyDate.month, dmyDate.year);
    }

    public int getRepresentation() {
        return this.hash;
    }

    public String getStringRepresentation() {
        return Integer.toString(this.hash);
    }

    /**
     * Builds a new calendar on each call and returns the uppercase US short month name, such as
     * "MAR" for month 2.
     */
    public String getMonthAbbr() {
        Calendar cal = new GregorianCalendar();
        cal.set(year, month, dayOfMonth);
        return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US).toUpperCase();
    }

    protected static int computeHash(final int dayOfMonth, final int month, final int year) {
        return 10000 * year + 100 * month + dayOfMonth;
    }

    public boolean isSameDay(final Calendar calendar) {
        synchronized (calendar) {
            return calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month && calendar
                    .get(Calendar.DAY_OF_MONTH) == dayOfMonth;
        }
    }

    /**
     * True when this date is strictly earlier than the calendar's date, comparing year, then
     * month, then day. For 2013-03-15 against a calendar on 2013-03-16, the day difference is 1,
     * so the result is true; the same day gives false.
     */
    public boolean isBefore(final Calendar calendar) {
        synchronized (calendar) {
            final int yearDiff = calendar.get(Calendar.YEAR) - year;
            if (yearDiff == 0) {
                final int monthDiff = calendar.get(Calendar.MONTH) - month;
                if (monthDiff == 0) {
                    return !(calendar.get(Calendar.DAY_OF_MONTH) - dayOfMonth <= 0);

                } else {
                    return !(monthDiff <= 0);
                }
            } else {
                return !(yearDiff <= 0);
            }
        }
    }


    /**
     * Find the number of calendar days between this date and laterDay
     *
     * @param laterDay
     * @return number of days
     */
    public int calcNumDaysBetween(final DmyDate laterDay) {
        // clear() zeroes the time fields, so the comparison and loop deal in whole days only.
        Calendar forCal = new GregorianCalendar();
        forCal.clear();
        forCal.set(Calendar.YEAR, year);
        forCal.set(Calendar.MONTH, month);
        forCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        Calendar untilCal = new GregorianCalendar();
        untilCal.clear();
        untilCal.set(Calendar.YEAR, laterDay.year);
        untilCal.set(Calendar.MONTH, laterDay.month);
        untilCal.set(Calendar.DAY_OF_MONTH, laterDay.dayOfMonth);

        // The earlier calendar is always passed first, so argument order doesn't matter. The count
        // is inclusive: the same day gives 1, and 15 to 17 March gives 3.
        return forCal.before(untilCal) ? loopThroughDates(forCal,
                untilCal) : loopThroughDates(untilCal, forCal);
    }

    /**
     * Only the date fields are set; hour, minute and second keep the time of day at which the
     * calendar was created.
     */
    public Calendar getCalendar() {
        Calendar cal = new GregorianCalendar();
        cal.set(year, month, dayOfMonth);
        return cal;
    }


    /**
     * Return the number of dates between two calendar dates
     *
     * @param forCal Starting date
     * @param untilCal Ending date
     * @return Number of days in between
     */
    private int loopThroughDates(Calendar forCal, Calendar untilCal) {
        // Counting starts at 1 so both end dates are included; forCal is advanced in place and
        // ends equal to untilCal.
        int count = 1;
        while (forCal.before(untilCal)) {
            forCal.add(Calendar.DAY_OF_YEAR, 1);
            count++;
        }

        return count;
    }

    /*--------------
     * Overrides
     *-------------*/

    @Override
    public int compareTo(final DmyDate dmyDate) {
        // Subtracting packed values orders by year, then month, then day; 20130215 against
        // 20130301 gives -86, which is negative as expected.
        return this.hash - dmyDate.hash;
    }

    public boolean equals(final Object o) {
        // Compares only the packed value, which matches field equality while month and day stay
        // below 100.
        return this == o || o instanceof DmyDate && this.hash == ((DmyDate) o).hash;
    }

    public int hashCode() {
        return hash;
    }

    /*----------------------
     * Parcelable
     *---------------------*/

    public int describeContents() {
        return 0;
    }

    /**
     * Writes day, month, year in that order; the Parcel constructor must read them back in the
     * same order.
     */
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.dayOfMonth);
        out.writeInt(this.month);
        out.writeInt(this.year);
    }

    private DmyDate(final Parcel in) {
        // Java evaluates arguments left to right, so the three reads map to dayOfMonth, month and
        // year as written.
        this(in.readInt(), in.readInt(), in.readInt());
    }

    public static final Creator<DmyDate> CREATOR = new Creator<DmyDate>() {

        public DmyDate createFromParcel(final Parcel in) {
            return new DmyDate(in);
        }

        public DmyDate[] newArray(final int size) {
            return new DmyDate[size];
        }

    };

    @Override
    public String toString() {
        // The arguments are year, month abbreviation and day, but the format reorders them into,
        // for example, "MAR 15 2013".
        return String.format(Locale.US, "%2$s %3$d %1$d", year, getMonthAbbr(), dayOfMonth);
    }

}
