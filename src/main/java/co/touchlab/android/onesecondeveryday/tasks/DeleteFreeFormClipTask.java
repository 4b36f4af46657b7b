/*
 * Removes one free-form clip from a timeline on Google Drive: runDriveOperation finds the timeline
 * folder, looks up the subfolder named by the clip's id inside it, and deletes that folder.
 * onComplete then posts the task itself on the event bus.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.tasks.data.FreeFormClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFolder;

/**
 * Removing free form clip from the movie
 *
 */
public class DeleteFreeFormClipTask extends AbstractDriveTask
{
    private final FreeFormClip freeFormClip;
    private final Timeline timeline;

    public DeleteFreeFormClipTask(Timeline timeline, FreeFormClip freeFormClip)
    {
        this.freeFormClip = freeFormClip;
        this.timeline = timeline;
    }

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient googleApiClient) throws Throwable
    {
        DriveFolder root = getTimelineFolder(googleApiClient, timeline);

        // The clip's folder is looked up by its clip id directly under the timeline folder, and
        // deleteFolder removes that folder.
        DriveFolder moveFromFolder = findFolder(googleApiClient, root, freeFormClip.getClipId());

        deleteFolder(googleApiClient, moveFromFolder);
    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        return false;
    }

    @Override
    protected void onComplete(Context context)
    {
        EventBusExt.getDefault().post(this);
    }
}
