/*
 * Reads a timeline's sequence.json into a FreestyleSequence through parseSequenceFile, then posts
 * the task on the event bus carrying success and, on failure, the caught exception.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.io.File;

public class LoadFreestyleSequenceTask extends AbstractFSTask
{
    public final Timeline timeline;
    public FreestyleSequence sequence;
    public boolean success = false;
    public Throwable exception;

    public LoadFreestyleSequenceTask(Timeline timeline)
    {
        this.timeline = timeline;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable {

        File timelineFolder = new File(timeline.getDirectoryPath());
        File sequenceFile = new File(timelineFolder, "sequence.json");
        sequence = parseSequenceFile(sequenceFile);

        // success is set only after parsing returns, so a parse that throws leaves it false, and
        // handleError then stores the Throwable in exception for listeners.
        success = true;
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        TouchlabLog.e(getClass(), "Error loading sequence json", e);
        exception = e;
        success = false;
        return true;
    }

    @Override
    protected void onComplete(Context context) {
        TouchlabLog.d(getClass(), "Complete, success: " + success);
        EventBusExt.getDefault().post(this);
    }
}
