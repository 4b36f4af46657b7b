/*
 * Moves a timeline's Drive folder under the deleted directory instead of removing it. The folder
 * is found or created by name, the deleted directory is added as a parent, the change is patched
 * to Drive, and then a local "deleted_timeline" broadcast carries the timeline as an extra. It
 * runs from callCommand after the access and network checks.
 */
package co.touchlab.android.onesecondeveryday.superbus.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.drive.DriveManager;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.google.api.services.drive.model.File;

/**
 * BUILDS ON THE ASSUMPTION(S) MADE IN AbstractTimelineBasedDriveCommand
 */
public class DeleteTimelineCommand extends AbstractTimelineBasedDriveCommand
{

    /**
     * Leaves userTimeline null until it is set.
     */
    public DeleteTimelineCommand()
    {
        super();
    }

    public DeleteTimelineCommand(Timeline timeline)
    {
        super(timeline);
    }

    @Override
    public void callDriveCommand(Context context) throws TransientException, PermanentException
    {
        //  create our drive manager and find our timeline directory on drive
        DriveManager driveManager = new DriveManager(context);
        File timelineDir = findMyTimelineDir(driveManager);

        // When no folder comes back, nothing is moved and no broadcast is sent.
        if (timelineDir != null)
        {
            // Move the timeline directory under the deleted directory
            TouchlabLog.d(DeleteTimelineCommand.class, "Adding the parent id to the DriveFile");

            File deletedDir = driveManager.getDeletedDir();
            // The parent id is set on the local file object first, so the patch on the next line
            // carries it to Drive.
            driveManager.addParentId(timelineDir, deletedDir.getId());
            driveManager.applyPatchToChangeParentId(timelineDir);

            TouchlabLog.d(DeleteTimelineCommand.class, "Let the user know that we successfully deleted the timeline on drive");
            // Sent only after the patch returns without throwing, so receivers see the delete only
            // once Drive has the change.
            broadcastTimelineAction(context, userTimeline, "deleted_timeline");
        }
    }
}
