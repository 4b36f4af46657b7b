package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.util.OseLogger;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Two-way merge of one freestyle timeline between local storage and Drive, the partner of
 * CalendarSequenceMerger. The sequence with the higher version keeps its order; clips only the
 * other side has are appended; clips in either side's deleted list are dropped and their folders
 * removed on both sides. Clip folders are then copied to whichever side lacks them, and both
 * sides end with the same sequence.json and deleted list.
 */
public class FreestyleSequenceMerger
{
    private static final String TAG = "Sync";

    public static void mergeTimelines(Context context, GoogleApiClient apiClient, Timeline localTimeline, Timeline remoteTimeline) throws IOException
    {
        OseLogger.logMessage(TAG, "starting freestyle merging : " + localTimeline.getTitle());

        File localFolder = new File(localTimeline.getDirectoryPath());
        DriveFolder remoteFolder = remoteTimeline.getDriveId().asDriveFolder();

        File localSequenceFile = new File(localFolder, FreestyleSequenceChecker.SEQUENCE_FILE);
        FreestyleSequence localSequence = readLocalSequence(localSequenceFile);
        DriveFile remoteSequenceFile = AbstractDriveTask.getSequenceFile(apiClient, remoteFolder);
        FreestyleSequence remoteSequence = FreestyleSequenceChecker.readRemoteSequence(apiClient, remoteSequenceFile);

        DeletedFoldersStorage localDeleted = DeletedFoldersStorage.loadFromLocalFile(localTimeline.getDirectoryPath());
        DeletedFoldersStorage remoteDeleted = DeletedFoldersStorage.loadFromDrive(apiClient, remoteFolder);
        if(localDeleted == null || remoteDeleted == null)
        {
            throw new IOException("Unreadable deleted clips list for: " + localTimeline.getTitle());
        }
        DeletedFoldersStorage mergedDeleted = DeletedFoldersStorage.mergeStorages(context, localDeleted, remoteDeleted);

        SyncLocalStorage.mergeProjectIDs(apiClient, localTimeline, remoteTimeline);

        List<String> localIds = FreestyleSequenceChecker.clipIds(localSequence);
        List<String> remoteIds = FreestyleSequenceChecker.clipIds(remoteSequence);
        // Equal versions keep the local order.
        boolean remoteWins = version(remoteSequence) > version(localSequence);
        List<String> baseIds = remoteWins ? remoteIds : localIds;
        List<String> otherIds = remoteWins ? localIds : remoteIds;

        List<String> merged = new ArrayList<>();
        List<String> candidates = new ArrayList<>(baseIds);
        candidates.addAll(otherIds);
        for(String id : candidates)
        {
            if(!merged.contains(id) && !mergedDeleted.hasItem(id))
            {
                merged.add(id);
            }
        }

        removeDeletedClips(apiClient, localFolder, remoteFolder, candidates, mergedDeleted);
        copyMissingClips(apiClient, localFolder, remoteFolder, merged);

        int newVersion = merged.equals(baseIds) ? version(remoteWins ? remoteSequence : localSequence)
                : Math.max(version(localSequence), version(remoteSequence)) + 1;
        String deviceID = AppPreferences.getInstance(context).getUserAppId();
        FreestyleSequence result = new FreestyleSequence(newVersion, deviceID,
                FreestyleSequenceChecker.toClips(merged, localSequence, remoteSequence));

        // A side whose clips already match keeps its file, so an open screen can still save on
        // top of the version it loaded.
        if(localSequence == null || !merged.equals(localIds))
        {
            OseLogger.logMessage(TAG, "Updating local sequence, version: " + newVersion + " clips: " + merged.size());
            AbstractFSTask.updateSequenceFile(localSequenceFile, result);
        }
        if(remoteSequence == null || !merged.equals(remoteIds))
        {
            OseLogger.logMessage(TAG, "Updating remote sequence, version: " + newVersion + " clips: " + merged.size());
            FreestyleSequenceChecker.writeRemoteSequence(apiClient, remoteFolder, remoteSequenceFile, result);
        }

        DeletedFoldersStorage.saveToLocal(localTimeline.getDirectoryPath(), mergedDeleted);
        DeletedFoldersStorage.saveToDrive(apiClient, remoteFolder, mergedDeleted);

        OseLogger.logMessage(TAG, "Freestyle merging done for: " + localTimeline.getTitle());
    }

    /**
     * Null when there is no file. Malformed JSON becomes an IOException.
     */
    private static FreestyleSequence readLocalSequence(File sequenceFile) throws IOException
    {
        if(!sequenceFile.exists())
        {
            return null;
        }
        try
        {
            return AbstractFSTask.parseSequenceFile(sequenceFile);
        }
        catch (RuntimeException e)
        {
            throw new IOException("Unreadable local sequence", e);
        }
    }

    private static int version(FreestyleSequence sequence)
    {
        return sequence == null ? 0 : sequence.getVersion();
    }

    /**
     * Clip folders named in the deleted list go on both sides, whichever sequence still names them.
     * Local folders that no sequence names are checked too.
     */
    private static void removeDeletedClips(GoogleApiClient apiClient, File localFolder, DriveFolder remoteFolder, List<String> ids, DeletedFoldersStorage deleted)
    {
        List<String> candidates = new ArrayList<>(ids);
        File[] localClips = localFolder.listFiles();
        if(localClips != null)
        {
            for(File clip : localClips)
            {
                if(clip.isDirectory() && !candidates.contains(clip.getName()))
                {
                    candidates.add(clip.getName());
                }
            }
        }

        for(String id : candidates)
        {
            if(!deleted.hasItem(id))
            {
                continue;
            }
            File localClip = new File(localFolder, id);
            if(localClip.exists())
            {
                OseLogger.logMessage(TAG, "Clip is in deleted list, removing from local: " + id);
                AbstractFSTask.deleteFileOrFolder(localClip);
            }
            DriveFolder remoteClip = AbstractDriveTask.findFolder(apiClient, remoteFolder, id);
            if(remoteClip != null)
            {
                OseLogger.logMessage(TAG, "Clip is in deleted list, removing from remote: " + id);
                AbstractDriveTask.deleteFolder(apiClient, remoteClip);
            }
        }
    }

    /**
     * Uploads or downloads each clip folder that only one side has. A clip with a folder on
     * neither side is removed from the list.
     */
    private static void copyMissingClips(GoogleApiClient apiClient, File localFolder, DriveFolder remoteFolder, List<String> ids)
    {
        Iterator<String> iterator = ids.iterator();
        while(iterator.hasNext())
        {
            String id = iterator.next();
            File localClip = new File(localFolder, id);
            DriveFolder remoteClip = AbstractDriveTask.findFolder(apiClient, remoteFolder, id);
            if(localClip.isDirectory() && remoteClip == null)
            {
                OseLogger.logMessage(TAG, "Uploading local clip: " + id);
                AbstractDriveTask.pushLocalDirectory(apiClient, localClip, AbstractDriveTask.findOrCreateFolder(apiClient, remoteFolder, id));
            }
            else if(!localClip.isDirectory() && remoteClip != null)
            {
                OseLogger.logMessage(TAG, "Downloading clip: " + id);
                AbstractDriveTask.pullDirectory(apiClient, localClip, remoteClip);
            }
            else if(!localClip.isDirectory())
            {
                OseLogger.logMessage(TAG, "Clip has no folder on either side, dropping: " + id);
                iterator.remove();
            }
        }
    }
}
