/*
 * Compiles the timeline's days found between start and end into one video titled with a date range
 * built from those bounds. combineVideos fetches the days, sorts them by ascending id, records
 * their count and logs an analytics start event when there are any, then hands them to
 * CompileVideos. onComplete logs success with that count only if status is still SUCCESS, then
 * lets the base class post the event.
 */
package co.touchlab.android.onesecondeveryday.tasks.compile;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.helper.CompilationsManager;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalendarCompilationTask extends AbstractCompilationTask {

    private int start;
    private int end;
    private String dateRange;
    private FlurryHelper.CompilationType type;
    /**
     * Set in combineVideos and read in onComplete.
     */
    private int count;

    public CalendarCompilationTask(Context c, Timeline timeline, int start, int end, FlurryHelper.CompilationType type) {
        super(c, timeline);
        this.start = start;
        this.end = end;
        this.type = type;
        this.dateRange = CompilationsManager.buildTitle(start, end);
    }

    @Override
    protected String getTitle() {
        return dateRange;
    }

    @Override
    protected Compilation combineVideos(Context context, Timeline timeline) throws Throwable {
        List<Day> days = AbstractFSTask.findDaysInTimeline(context, timeline, start, end);
        Collections.sort(days, new Comparator<Day>() {
            @Override
            public int compare(Day d1, Day d2) {
                // Ascending by id: ids 5 and 3 give 2, so the day with id 3 comes first.
                return d1.getId() - d2.getId();
            }
        });

        count = days.size();
        // No start event is logged for an empty range.
        if(!days.isEmpty())
            FlurryHelper.logCompilationStart(type, days.size());

        return CompileVideos.combineVideos(context, timeline, days, dateRange, false);
    }

    @Override
    protected void onComplete(Context context) {
        // Success is logged only when handleError left status unchanged.
        if(status == SUCCESS)
            FlurryHelper.logCompilationSuccess(type, count);

        super.onComplete(context);
    }
}
