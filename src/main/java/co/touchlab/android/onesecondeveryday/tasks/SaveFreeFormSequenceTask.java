/*
 * Writes a new free-form sequence to the timeline's sequence file on Drive after checking its
 * version against the stored copy. The steps run in a fixed order: find the timeline folder, then
 * its sequence file, then parse the stored sequence, then compare versions, and only then
 * overwrite.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.FreeFormSequence;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;

public class SaveFreeFormSequenceTask extends AbstractDriveTask
{
    private final Timeline timeline;
    private final FreeFormSequence sequence;

    public SaveFreeFormSequenceTask(Timeline timeline, FreeFormSequence sequence)
    {
        this.timeline = timeline;
        this.sequence = sequence;
    }

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient googleApiClient) throws Throwable
    {
        TouchlabLog.d(getClass(), "Saving sequence file");

        final DriveFolder timelineFolder = getTimelineFolder(googleApiClient, timeline);

        DriveFile sequenceFile = getSequenceFile(googleApiClient, timelineFolder);

        FreeFormSequence currentSequence = parseSequenceFile(googleApiClient, sequenceFile);

        // The new version must be exactly one more than the stored one. For example, a stored
        // version of 4 accepts only 5. Any other value throws before updateSequenceFile runs, so
        // the file is left unchanged.
        if(currentSequence.getVersion() != sequence.getVersion() - 1) {
            throw new RuntimeException("Error saving sequence, new version number is not 1 greater than old version");
        }

        updateSequenceFile(googleApiClient, sequenceFile, sequence);
    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        return false;
    }
}
