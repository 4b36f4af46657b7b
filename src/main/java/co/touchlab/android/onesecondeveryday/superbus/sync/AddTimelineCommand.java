/*
 * Looks up or creates the Drive folder named after the timeline under the Drive timeline
 * directory, copies that folder's id into the timeline's driveId, and saves the timeline row
 * through its DAO. This work runs from the base class's callCommand, only after the sign-in and
 * network checks pass.
 */
package co.touchlab.android.onesecondeveryday.superbus.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.drive.DriveManager;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.google.api.services.drive.model.File;

import java.sql.SQLException;

/**
 * BUILDS ON THE ASSUMPTION(S) MADE IN AbstractTimelineBasedDriveCommand
 */
public class AddTimelineCommand extends AbstractTimelineBasedDriveCommand
{

    /**
     * Leaves userTimeline null, so it must be set before same, logSummary or callDriveCommand run.
     */
    public AddTimelineCommand()
    {
    }

    public AddTimelineCommand(Timeline timeline)
    {
        super(timeline);
    }

    @Override
    public void callDriveCommand(Context context) throws TransientException, PermanentException
    {
        TouchlabLog.d(AddTimelineCommand.class, "Building driveManager");
        DriveManager driveManager = new DriveManager(context);
        File timelineFile = findMyTimelineDir(driveManager);
        userTimeline.driveId = timelineFile.getId();
        try
        {
            // The update writes the whole timeline object, so the new driveId is saved with it.
            DatabaseHelper.getInstance(context).getDao(Timeline.class).update(
                    userTimeline);
        }
        catch(SQLException e)
        {
            // A database failure is turned into a permanent error so the command is not retried;
            // callCommand reports it before rethrowing.
            throw new PermanentException(e);
        }
    }
}
