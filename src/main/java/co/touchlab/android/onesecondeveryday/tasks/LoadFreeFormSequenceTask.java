/*
 * Loads a timeline's sequence.json from Google Drive into a FreeFormSequence and exposes it, with
 * a success flag, through public fields that event-bus subscribers read when onComplete posts the
 * task. A file in the older format, a plain list of clip id strings, is converted into
 * FreeFormClip objects and written back in the new format. Errors are logged and leave success
 * false.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.FreeFormSequence;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.FreeFormClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the free form sequence of a timeline
 *
 */
public class LoadFreeFormSequenceTask extends AbstractDriveTask
{
    private final Timeline timeline;

    /**
     * Set true only at the end of runDriveOperation; handleError sets it false again.
     */
    public boolean success = false;
    public FreeFormSequence sequence;

    public LoadFreeFormSequenceTask(Timeline timeline)
    {

        this.timeline = timeline;
    }

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient googleApiClient) throws Throwable
    {
        DriveFolder timelineFolder = getTimelineFolder(googleApiClient, timeline);

        //Load sequence.json
        final DriveFile sequenceJsonFile = findFile(googleApiClient, timelineFolder, "sequence.json");

        try
        {
            sequence = parseSequenceFile(googleApiClient, sequenceJsonFile);
        }
        catch (JsonSyntaxException jsonSyntaxException)
        {
            //The sequence loaded didn't contain an array of FreeFormClips. Probably means backwards compatibility issue.
            // Parse as list of strings and write back up to drive.
            TouchlabLog.e(LoadFreeFormSequenceTask.class, "Found old sequence without version number, saving new one");
            // The file is opened again for the fallback because the first read already went
            // through parseSequenceFile.
            final DriveApi.DriveContentsResult driveContentsResult =
                    sequenceJsonFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).await();
            final InputStream inputStream = driveContentsResult.getDriveContents().getInputStream();
            List<String> oldClipIds = gson.fromJson(new InputStreamReader(inputStream), new TypeToken<List<String>>(){}.getType());

            //Create a new Sequence from clipIds
            List<Object> newClips = new ArrayList<>();
            for(String oldClipId : oldClipIds)
            {
                newClips.add(new FreeFormClip(oldClipId));
            }
            // Each old clip id becomes a FreeFormClip, in the same order; 0 is passed as the
            // sequence's second argument.
            sequence = new FreeFormSequence(newClips, 0);
            // Writing the converted sequence back means the next load parses it without this
            // fallback.
            updateSequenceFile(googleApiClient, sequenceJsonFile, sequence);
            inputStream.close();
        }

        success = true;
    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        TouchlabLog.e(getClass(), "Error loading sequence json", error);

        // Records the failure so the posted task reports success false, then returns true after
        // logging.
        success = false;
        return true;
    }

    @Override
    protected void onComplete(Context context)
    {
        TouchlabLog.d(getClass(), "Complete, success: " + success);
        EventBusExt.getDefault().post(this);
    }

}
