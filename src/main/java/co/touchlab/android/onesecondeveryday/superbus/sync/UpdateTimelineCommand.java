/*
 * Renames a timeline's Drive folder from oldName to the timeline's current name. The folder is
 * found by oldName under the timelines dir, its title is set and patched, and the returned title
 * is checked before "synced_timeline" is broadcast.
 */
package co.touchlab.android.onesecondeveryday.superbus.sync;

import android.content.Context;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.drive.DriveManager;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.google.api.services.drive.model.File;

/**
 * This command update the name of a timeline on Drive
 *
 */
public class UpdateTimelineCommand extends AbstractTimelineBasedDriveCommand
{
    /**
     * Name the Drive folder has before the rename; set only by the two-argument constructor and
     * null otherwise.
     */
    private String oldName;

    public UpdateTimelineCommand()
    {

    }

    public UpdateTimelineCommand(Timeline timeline, String oldName)
    {
        super(timeline);
        this.oldName = oldName;
    }

    @Override
    public void callDriveCommand(Context context) throws TransientException, PermanentException
    {
        DriveManager driveManager = new DriveManager(context);

        TouchlabLog.d(UpdateTimelineCommand.class, "signed in and updating timeline");

        //Find Dir on Drive
        File timelineDir = driveManager.getTimelineDir();
        // Looked up by the old name, since the Drive folder still carries it until the patch is
        // applied.
        File userTimelineDir = driveManager.findOrAddSubDir(timelineDir, oldName);

        if(userTimelineDir != null)
        {
            //Change name of passed in folder
            userTimelineDir.setTitle(userTimeline.name);

            //Update drive with new changes
            TouchlabLog.d(UpdateTimelineCommand.class, "Adding a new name to the timeline with a patch");
            File updatedTimelineFile = driveManager.applyPatchToRenameFile(userTimelineDir);
            // If the patched file's title doesn't equal the new name, a TransientException is
            // thrown and no broadcast is sent.
            if(!TextUtils.equals(updatedTimelineFile.getTitle(), userTimeline.name))
                throw new TransientException("Failed to update drive with new Timeline");

            TouchlabLog.d(UpdateTimelineCommand.class, "Tell the user that we updated the timeline name on Drive");
            broadcastTimelineAction(context, userTimeline, "synced_timeline");
        }
    }
}
