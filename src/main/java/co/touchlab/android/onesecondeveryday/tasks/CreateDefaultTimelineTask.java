package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

/**
 * Creates the default calendar timeline "My Life" (folder "time_cc_My Life", the same name the
 * Drive side uses) when no timeline exists yet, then posts this task on the event bus.
 */
public class CreateDefaultTimelineTask extends AbstractFSTask
{
    public static final String DEFAULT_TIMELINE_NAME = "My Life";

    @Override
    protected void runFSOperation(Context context) throws Throwable
    {
        // Queued again before the first run finished, the task finds the folder and does nothing.
        if(!findTimelines(context).isEmpty())
        {
            return;
        }
        Timeline timeline = new Timeline((String) null, null, System.currentTimeMillis(), Timeline.Type.Calendar);
        timeline.setTitle(DEFAULT_TIMELINE_NAME);
        createTimeline(context, timeline);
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
