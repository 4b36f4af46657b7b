/*
 * Writes a FreestyleSequence to the timeline's sequence.json under a version check. The file's
 * current contents are parsed first, and the new sequence is written only if its version is
 * exactly one higher. A mismatch throws FreestyleVersionException, which handleError reports to
 * Crashlytics after logging the user app id, leaving success false. The task then posts itself on
 * the event bus.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class SaveFreestyleSequenceTask extends AbstractFSTask
{
    private final Timeline timeline;
    private final FreestyleSequence sequence;
    public boolean success;

    public SaveFreestyleSequenceTask(Timeline timeline, FreestyleSequence sequence)
    {
        this.timeline = timeline;
        this.sequence = sequence;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable {
        TouchlabLog.d(getClass(), "Saving sequence file");
        File timelineFolder = new File(timeline.getDirectoryPath());
        File sequenceFile = new File(timelineFolder, "sequence.json");
        FreestyleSequence currentSequence = parseSequenceFile(sequenceFile);

        // For example, a stored version 4 accepts only version 5; another 4, or a 6 that skipped a
        // save, is rejected, so an edit based on an older file cannot overwrite a newer one.
        if(currentSequence.getVersion() + 1 == sequence.getVersion())
        {
            updateSequenceFile(sequenceFile, sequence);
            success = true;
        }
        else
        {
            TouchlabLog.d(getClass(), "Versions don't match. Current: " + currentSequence.getVersion() + " New: " + sequence.getVersion());
            throw new FreestyleVersionException();
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        TouchlabLog.d(getClass(), AppPreferences.getInstance(context).getUserAppId());
        Crashlytics.logException(e);
        success = false;
        return true;
    }

    @Override
    protected void onComplete(Context context) {
        EventBusExt.getDefault().post(this);
    }

    public static class FreestyleVersionException extends Exception
    {

    }
}
