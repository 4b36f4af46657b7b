/*
 * Builds the list of calendar days shown for a timeline. Day shells found on disk are merged with
 * placeholder shells for every other date in a window that starts one week before the earliest
 * clip or cached media and ends one week from now. Placeholders carry no folder and get a
 * preloaded Day whose image and video flags come from InMemoryMediaCache. The merged list is
 * sorted by dayTitle and stored in the public days field, and the task then posts itself on the
 * event bus.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.InMemoryMediaCache;
import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadCalendarDaysTask extends AbstractFSTask
{
    public final Timeline timeline;
    public List<DayShell> days;

    public LoadCalendarDaysTask(Timeline timeline)
    {
        this.timeline = timeline;
    }

    @Override
    protected void runFSOperation(Context context) {

        List<DayShell> days = findDayShellsInTimeline(timeline);
        InMemoryMediaCache mediaCache = ((OseApplication) context.getApplicationContext()).getMediaCache();

        int earliestMedia = mediaCache.earliestMedia();

        Comparator<DayShell> comparator = new Comparator<DayShell>() {
            @Override
            public int compare(DayShell lhs, DayShell rhs) {
                return lhs.dayTitle.compareTo(rhs.dayTitle);
            }
        };
        Collections.sort(days, comparator);
        // With no shells on disk, MAX_VALUE makes the Math.min below fall back to earliestMedia;
        // when the first shell's id is larger than earliestMedia, the cache's day also wins.
        int firstDay = Integer.MAX_VALUE;
        if(days.size() > 0)
            firstDay = days.get(0).getId();
        Calendar returnFutureCal = new GregorianCalendar();
        returnFutureCal.add(Calendar.DATE, 7);
        // Only the date fields of firstDayCal are replaced below, so it keeps the current time of
        // day and compares against returnFutureCal at nearly the same clock time.
        Calendar firstDayCal = new GregorianCalendar();
        // Day's month goes straight into Calendar.MONTH, and placeholders below read it back from
        // Calendar.MONTH, so both sides use the same numbering.
        Day firstDayAvail = DayHelper.fromString(Integer.toString(Math.min(firstDay, earliestMedia)));
        firstDayCal.set(Calendar.YEAR, firstDayAvail.year);
        firstDayCal.set(Calendar.MONTH, firstDayAvail.month);
        firstDayCal.set(Calendar.DATE, firstDayAvail.day);

        //Back one week.
        firstDayCal.add(Calendar.DATE, -7);
        // The map is keyed by dayTitle and disk shells are added first, so a placeholder is
        // created only for a date with no entry and never replaces a real shell.
        Map<String, DayShell> beginMap = new HashMap<String, DayShell>();
        for (DayShell shell : days)
        {
            beginMap.put(shell.dayTitle, shell);
        }

        // The window advances one date per pass; if the first shell is three days old, it starts
        // ten days ago and runs until it reaches one week from now, about seventeen dates in all.
        while(firstDayCal.before(returnFutureCal)){
            String dayName = DayHelper.calToString(firstDayCal);
            if(!beginMap.containsKey(dayName))
            {
                Day day = new Day(firstDayCal.get(Calendar.YEAR), firstDayCal.get(Calendar.MONTH), firstDayCal.get(Calendar.DATE));
                // dayName must be numeric for parseInt, and the resulting int is the key the media
                // cache is queried with.
                int dayInt = Integer.parseInt(dayName);

                day.hasVideos = mediaCache.hasVideo(dayInt);
                day.hasImages = mediaCache.hasImage(dayInt);

                DayShell shell = new DayShell(dayName, (File) null);
                shell.dayLoaded = day;

                beginMap.put(dayName, shell);
            }
            firstDayCal.add(Calendar.DATE, 1);
        }

        // HashMap order is arbitrary, so the merged values are sorted again with the same dayTitle
        // comparator.
        List<DayShell> daysRet = new ArrayList<DayShell>();
        daysRet.addAll(beginMap.values());
        Collections.sort(daysRet, comparator);

        this.days = daysRet;
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        return false;
    }

    @Override
    protected void onComplete(Context context) {
        EventBusExt.getDefault().post(LoadCalendarDaysTask.this);
    }
}
