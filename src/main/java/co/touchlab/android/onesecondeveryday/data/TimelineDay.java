/*
 * Pairs a timeline, identified by uid and labelled by name, with a packed day value and the
 * wall-clock millisecond when the pair was built. Equality and hash use only uid and day. The
 * natural order and CREATED_COMPARATOR sort by creation time. So two equal pairs made at different
 * moments compare as 0 through compareTo but never through the comparator.
 */
package co.touchlab.android.onesecondeveryday.data;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The combination of a timeline and a day.
 */
public final class TimelineDay implements Comparable<TimelineDay> {

    public static final Comparator<TimelineDay> CREATED_COMPARATOR = new Comparator<TimelineDay>() {

        public int compare(final TimelineDay lhs, final TimelineDay rhs) {
            // Never returns 0: a tie on creation time, including an element compared with itself,
            // gives 1.
            return lhs.timeCreated < rhs.timeCreated ? -1 : 1;
        }
    };

    /**
     * Day value stored when a pair is built without one.
     */
    public static final int NO_DAY = 0;

    public final String timelineName;
    public final String timelineUid;
    public final int dayRepresentation;
    /**
     * Milliseconds since the epoch, read from the clock in the constructor.
     */
    public final long timeCreated;

    public TimelineDay(final String timelineName, final String timelineUid) {
        this(timelineName, timelineUid, NO_DAY);
    }

    public TimelineDay(final String timelineName, final String timelineUid, final int dayRepresentation) {
        this.timelineName = timelineName;
        this.timelineUid = timelineUid;
        this.dayRepresentation = dayRepresentation;
        this.timeCreated = new Date().getTime();
    }

    @SuppressWarnings("NullableProblems")
    public int compareTo(final TimelineDay timelineDay) {
        // Same uid and same day give 0 regardless of creation time, which keeps the order
        // consistent with equals.
        if (this.timelineUid.equals(timelineDay.timelineUid) && this.dayRepresentation == timelineDay
                .dayRepresentation)
            return 0;

        // Otherwise the older pair sorts first; uid and then day only break ties on creation time.
        final long delta = this.timeCreated - timelineDay.timeCreated;
        if (delta != 0L)
            return delta < 0L ? -1 : 1;
        final int byUid = this.timelineUid.compareTo(timelineDay.timelineUid);
        if (byUid != 0)
            return byUid;
        // Reached only when the uids match and the days differ, so 1 here always means this day is
        // larger.
        return this.dayRepresentation < timelineDay.dayRepresentation ? -1 : 1;
    }

    @Override
    public String toString() {
        // Prints the name followed by the packed day, for example "Work 20130215".
        return String.format(Locale.US, "%1$s %2$d", timelineName, dayRepresentation);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TimelineDay))
            return false;

        final TimelineDay that = (TimelineDay) o;

        if (this.dayRepresentation != that.dayRepresentation)
            return false;
        if (!this.timelineUid.equals(that.timelineUid))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Same fields as equals(): timeline uid and day
        int result = this.timelineUid.hashCode();
        // Multiplying by 31 before adding the day spreads pairs with the same uid across different
        // hash values.
        result = 31 * result + this.dayRepresentation;
        return result;
    }
}
