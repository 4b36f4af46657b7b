/*
 * Deletes the folder of one freestyle clip inside a timeline's directory, then posts the task
 * itself on the default event bus so listeners learn of the deletion.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.io.File;

public class DeleteFreestyleClipTask extends AbstractFSTask
{
    private final FreestyleClip freestyleClip;
    private final Timeline timeline;

    public DeleteFreestyleClipTask(Timeline timeline, FreestyleClip freestyleClip)
    {
        this.freestyleClip = freestyleClip;
        this.timeline = timeline;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable {
        // The clip folder is named by the clip id and sits directly under the timeline directory;
        // a missing folder is skipped rather than treated as an error.
        File folder = new File(timeline.getDirectoryPath() + File.separator + freestyleClip.getClipId());
        if (folder.exists())
            deleteFileOrFolder(folder);
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        return false;
    }

    @Override
    protected void onComplete(Context context) {
        EventBusExt.getDefault().post(this);
    }
}
