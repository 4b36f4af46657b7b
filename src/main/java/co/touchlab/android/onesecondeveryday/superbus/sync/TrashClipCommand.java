/*
 * Moves one day's clip on Drive into the shared deleted folder instead of trashing it. The clip is
 * looked up by buildClipFileName inside the timeline's Drive folder. The deleted folder's id is
 * then added as a parent and sent with a patch.
 */
package co.touchlab.android.onesecondeveryday.superbus.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.drive.DriveManager;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.google.api.services.drive.model.File;

/**
 * Moves clip to the deleted folder
 *
 */
public class TrashClipCommand extends AbstractDayTimelineBasedDriveCommand
{
    public TrashClipCommand()
    {

    }

    public TrashClipCommand(Timeline timeline, DmyDate day)
    {
        super(timeline, day);
    }

    @Override
    public void callDriveCommand(Context context) throws TransientException, PermanentException {
        DriveManager driveManager = new DriveManager(context);

        //get my timeline dir
        File userTimelineDir = findMyTimelineDir(driveManager);

        //find the clip that we want to delete
        TouchlabLog.d(TrashClipCommand.class, "Getting the clip from the folder on drive");
        File clip = driveManager.getFileFromDir(userTimelineDir, buildClipFileName());

        //set deleted folder as parent of the selected clip
        TouchlabLog.d(TrashClipCommand.class, "Move clip to deleted folder");
        File deletedDir = driveManager.getDeletedDir();
        driveManager.addParentId(clip, deletedDir.getId());
        // Follows addParentId so that the patch carries the deleted folder id set on clip.
        driveManager.applyPatchToChangeParentId(clip);
    }
}
