package co.touchlab.android.onesecondeveryday.tasks.sync;

import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.util.OseLogger;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes a remote freestyle timeline's sequence.json agree with its clip folders before it is
 * merged: ids without a folder are dropped, and folders missing from the sequence are appended.
 * A changed sequence is written one version higher. Also holds the sequence helpers that
 * FreestyleSequenceMerger shares.
 */
public class FreestyleSequenceChecker
{
    private static final String TAG = "Sync";
    static final String SEQUENCE_FILE = "sequence.json";

    /**
     * Errors are logged, not thrown; the merge that follows works with what is there.
     */
    public static void checkIntegrity(GoogleApiClient apiClient, Timeline remote)
    {
        try
        {
            DriveFolder remoteFolder = remote.getDriveId().asDriveFolder();
            DriveFile sequenceFile = AbstractDriveTask.getSequenceFile(apiClient, remoteFolder);
            FreestyleSequence sequence = readRemoteSequence(apiClient, sequenceFile);
            List<String> ids = clipIds(sequence);

            List<String> folders = new ArrayList<>();
            for(DayShell shell : AbstractDriveTask.findDayShellsInTimeline(apiClient, remote))
            {
                folders.add(shell.dayTitle);
            }
            // Orphans are appended in name order, so every device appends them alike.
            Collections.sort(folders);

            List<String> checked = new ArrayList<>();
            for(String id : ids)
            {
                if(folders.contains(id) && !checked.contains(id))
                {
                    checked.add(id);
                }
            }
            for(String folder : folders)
            {
                if(!checked.contains(folder))
                {
                    checked.add(folder);
                }
            }

            if(checked.equals(ids))
            {
                return;
            }
            OseLogger.logMessage(TAG, "Fixing remote sequence of: " + remote.getTitle() + " clips: " + ids.size() + " -> " + checked.size());
            int version = sequence == null ? 0 : sequence.getVersion();
            String deviceID = sequence == null ? "" : sequence.getDeviceID();
            writeRemoteSequence(apiClient, remoteFolder, sequenceFile, new FreestyleSequence(version + 1, deviceID, toClips(checked, sequence)));
        }
        catch (IOException | RuntimeException e)
        {
            OseLogger.logMessage(TAG, "Checking remote sequence failed for: " + remote.getTitle() + " " + e);
        }
    }

    /**
     * Null when there is no file or it is empty. Malformed JSON becomes an IOException.
     */
    static FreestyleSequence readRemoteSequence(GoogleApiClient apiClient, DriveFile sequenceFile) throws IOException
    {
        if(sequenceFile == null)
        {
            return null;
        }
        try
        {
            return AbstractDriveTask.parseSequenceFile(apiClient, sequenceFile);
        }
        catch (RuntimeException e)
        {
            throw new IOException("Unreadable remote sequence", e);
        }
    }

    /**
     * Creates the file when sequenceFile is null.
     */
    static void writeRemoteSequence(GoogleApiClient apiClient, DriveFolder timelineFolder, DriveFile sequenceFile, FreestyleSequence sequence) throws IOException
    {
        if(sequenceFile == null)
        {
            sequenceFile = AbstractDriveTask.createNewFile(apiClient, timelineFolder, SEQUENCE_FILE).asDriveFile();
        }
        AbstractDriveTask.updateSequenceFile(apiClient, sequenceFile, sequence);
    }

    /**
     * The clip ids in order; empty for a null sequence.
     */
    static List<String> clipIds(FreestyleSequence sequence)
    {
        List<String> ids = new ArrayList<>();
        if(sequence != null && sequence.getSequence() != null)
        {
            for(FreestyleClip clip : sequence.getSequence())
            {
                if(clip != null && clip.getClipId() != null)
                {
                    ids.add(clip.getClipId());
                }
            }
        }
        return ids;
    }

    /**
     * The clips for the ids, taken from the given sequences where they appear (so their stored
     * fields are kept), otherwise made from the id alone.
     */
    static List<FreestyleClip> toClips(List<String> ids, FreestyleSequence... sources)
    {
        List<FreestyleClip> clips = new ArrayList<>();
        for(String id : ids)
        {
            FreestyleClip found = null;
            for(FreestyleSequence source : sources)
            {
                if(found == null && source != null && source.getSequence() != null)
                {
                    for(FreestyleClip clip : source.getSequence())
                    {
                        if(clip != null && id.equals(clip.getClipId()))
                        {
                            found = clip;
                            break;
                        }
                    }
                }
            }
            clips.add(found != null ? found : new FreestyleClip(id));
        }
        return clips;
    }
}
