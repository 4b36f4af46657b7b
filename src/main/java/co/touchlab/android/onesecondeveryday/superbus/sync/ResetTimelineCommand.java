/*
 * Trashes the Drive folder of the command's timeline when findMyTimelineDir finds it, and
 * broadcasts "deleted_timeline" in that case only. It then looks the folder up again, which
 * affects only logging. Whether or not a folder was found, it ends by broadcasting
 * "reseted_timeline" with the same timeline.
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
 * Resets a specific timeline.
 *
 * Uses drive api to trash the timeline's folder on google drive
 */
public class ResetTimelineCommand extends AbstractTimelineBasedDriveCommand
{
    public ResetTimelineCommand()
    {
    }

    public ResetTimelineCommand(Timeline timeline)
    {
        super(timeline);
    }

    @Override
    public void callDriveCommand(Context context) throws TransientException, PermanentException {
        DriveManager driveManager = new DriveManager(context);

        File userTimelineDir = findMyTimelineDir(driveManager);

        if(userTimelineDir != null)
        {
            TouchlabLog.d(DeleteTimelineCommand.class, "Trashing folder");
            driveManager.trashFile(userTimelineDir);

            TouchlabLog.d(DeleteTimelineCommand.class, "Let the user know that we successfully deleted the timeline on drive");
            broadcastTimelineAction(context, userTimeline, "deleted_timeline");
        }
        // Second lookup after trashing; its result is used only to decide whether to log.
        userTimelineDir = findMyTimelineDir(driveManager);

        if(userTimelineDir != null)
        {
            TouchlabLog.d(ResetTimelineCommand.class, "Timeline reset");
        }

        TouchlabLog.d(ResetTimelineCommand.class, "Tell the user that we have reset their timeline on Drive");
        broadcastTimelineAction(context, userTimeline, "reseted_timeline");
    }
}
