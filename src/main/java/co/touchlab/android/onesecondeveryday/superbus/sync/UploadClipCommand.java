/*
 * Uploads the local clip for the command's day into the timeline's Drive folder found by
 * findMyTimelineDir. The local path comes from DirectoryStructure.getClip(day). The returned Drive
 * file is not checked here, while GlobalSyncCommand's upload loop throws when the uploaded file
 * has an empty id.
 */
package co.touchlab.android.onesecondeveryday.superbus.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.drive.DriveManager;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.google.api.services.drive.model.File;

public class UploadClipCommand extends AbstractDayTimelineBasedDriveCommand
{
    public UploadClipCommand()
    {
    }

    public UploadClipCommand(Timeline timeline, DmyDate day)
    {
        super(timeline, day);
    }

    @Override
    public void callDriveCommand(Context context) throws TransientException, PermanentException
    {
        DriveManager driveManager = new DriveManager(context);

        TouchlabLog.d(UploadClipCommand.class, "Find specific timeline on drive");
        File userTimelineDir = findMyTimelineDir(driveManager);

        // Get clip
        DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, userTimeline);
        // Path of the clip for this command's day inside the timeline's local directory.
        java.io.File clip = directoryStructure.getClip(day);

        //Upload clip into the timeline dir
        TouchlabLog.d(UploadClipCommand.class, "Uploading clip to drive...clip: " + clip.getAbsolutePath());
        driveManager.uploadFileToDrive(clip, userTimelineDir);
    }
}
