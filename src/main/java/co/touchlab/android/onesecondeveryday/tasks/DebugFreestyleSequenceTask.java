/*
 * Walks a timeline's directory tree and writes one debug log line for each entry, then sends a
 * wrapped exception to Crashlytics. runFSOperation starts the recursive readShowFolder at the
 * timeline folder, using the timeline title as the display prefix. Each directory is logged by its
 * path and then descended into, and each file is logged with its size in bytes. On completion, the
 * Throwable passed to the constructor is wrapped in DebugFreestyleException and sent to
 * Crashlytics.logException.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class DebugFreestyleSequenceTask extends AbstractFSTask {
    private final Timeline timeline;
    public FreestyleSequence sequence;
    public boolean success = false;
    private Throwable exception;

    public DebugFreestyleSequenceTask(Timeline timeline, Throwable exception) {
        this.timeline = timeline;
        this.exception = exception;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable {
        File appFolder = new File(timeline.directoryPath);
        // The prefix grows by one "name/" per level, so a file two folders down logs as e.g.
        // "Trip/a/b/clip.mp4 | 5120".
        readShowFolder(timeline.getTitle() + "/", appFolder);
    }

    private void readShowFolder(String pathDisplay, File driveFolder) throws Throwable
    {
        if(driveFolder.isDirectory()) {
            File[] children = driveFolder.listFiles();
            for (File file : children) {
                if (file.isDirectory()) {
                    TouchlabLog.d(DebugFreestyleSequenceTask.class, pathDisplay + file.getName());
                    readShowFolder(pathDisplay + file.getName() + "/", file);
                } else {
                    TouchlabLog.d(DebugFreestyleSequenceTask.class, pathDisplay + file.getName() + " | " + file.length());
                }
            }
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        return true;
    }

    @Override
    protected void onComplete(Context context) {
        super.onComplete(context);
        TouchlabLog.d(DebugFreestyleSequenceTask.class, "Finished logging freestyle folder");
        // Wrapping keeps the given Throwable as the cause, so the report carries its stack under
        // this distinct type.
        Crashlytics.logException(new DebugFreestyleException(exception));

    }

    private class DebugFreestyleException extends Throwable
    {
        public DebugFreestyleException(Throwable exception)
        {
            super(exception);
        }
    }
}
