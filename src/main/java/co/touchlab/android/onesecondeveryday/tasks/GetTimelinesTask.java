/*
 * Runs as a file-system task: runFSOperation reads and orders the timelines into list, then
 * onComplete hands the same task object to subscribers, who read list from it; a failure is only
 * logged here.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the timeline folders, most recently accessed first, and posts itself on EventBus with the
 * result in list.
 */
public class GetTimelinesTask extends AbstractFSTask
{
    /**
     * Starts as an empty list and is replaced whole by the sorted result, not filled in place.
     */
    public List<Timeline> list = new ArrayList<Timeline>();

    @Override
    protected void runFSOperation(Context context) throws Throwable
    {
        List<Timeline> timelines = findTimelines(context);
        Collections.sort(timelines, new Comparator<Timeline>()
        {
            @Override
            public int compare(Timeline lhs, Timeline rhs)
            {
                // Descending by lastAccessed: one accessed at 200 sorts before one at 100.
                // Explicit comparisons avoid the overflow that casting a long difference to int
                // could give. Equal times return 0, and Collections.sort is stable, so ties keep
                // findTimelines' order.
                return rhs.lastAccessed < lhs.lastAccessed ? -1 : (rhs.lastAccessed == lhs.lastAccessed ? 0 : 1);
            }
        });
        // Assigned only after sorting, so list never holds the unsorted result.
        list = timelines;
    }

    @Override
    protected boolean handleError(Context context, Throwable e)
    {
        TouchlabLog.e(getClass(), e);
        return false;
    }

    @Override
    protected void onComplete(Context context)
    {
        EventBusExt.getDefault().post(this);
    }
}
