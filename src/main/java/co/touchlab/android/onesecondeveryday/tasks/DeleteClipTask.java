package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.io.File;

/**
 * Removes one calendar day's clip folder with everything in it, then posts this task on the
 * event bus. The caller records the folder's id as deleted beforehand, so sync does not bring it
 * back.
 */
public class DeleteClipTask extends AbstractFSTask
{
    private final File dayFolder;

    public DeleteClipTask(File dayFolder)
    {
        this.dayFolder = dayFolder;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable
    {
        // A folder that no longer exists is skipped without error.
        deleteFileOrFolder(dayFolder);
    }

    @Override
    protected boolean handleError(Context context, Throwable e)
    {
        TouchlabLog.e(getClass(), e);
        // Still posted, so the calendar reloads and shows what is left on disk.
        return true;
    }

    @Override
    protected void onComplete(Context context)
    {
        EventBusExt.getDefault().post(this);
    }
}
