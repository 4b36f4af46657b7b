package co.touchlab.android.onesecondeveryday.tasks.data;

import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;

import java.io.Serializable;

/**
 * One calendar day of a timeline: a sub-folder of the timeline folder, named by the day in
 * yyyyMMdd form with a zero-based month (15 March 2014 is "20140215", see DayHelper). The flags
 * are filled by the loaders: hasClip/hasThumb from the folder contents, hasImages/hasVideos from
 * the gallery, porting while an old clip is being moved over.
 */
public class Day implements Clip, Serializable, Comparable<Day>
{
    public int year;
    /** Zero-based, as in java.util.Calendar. */
    public int month;
    public int day;

    public boolean hasClip;
    public boolean hasThumb;
    public boolean hasImages;
    public boolean hasVideos;
    public boolean porting;

    public Day(int year, int month, int day)
    {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * The day as the int yyyyMMdd, e.g. 20140215; the same key the media cache uses.
     */
    public int getId()
    {
        return (year * 100 + month) * 100 + day;
    }

    public static boolean isLessThanEqual(Day a, Day b)
    {
        return a.compareTo(b) <= 0;
    }

    @Override
    public int compareTo(Day other)
    {
        int a = getId();
        int b = other.getId();
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /** The folder name of the day. */
    @Override
    public String getClipId()
    {
        return DayHelper.fromDay(this);
    }

    @Override
    public String generateSubtitle()
    {
        return DayHelper.getPrettyDateStringNoComma(this);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Day && ((Day) o).getId() == getId();
    }

    @Override
    public int hashCode()
    {
        return getId();
    }

    @Override
    public String toString()
    {
        return DayHelper.fromDay(this);
    }
}
