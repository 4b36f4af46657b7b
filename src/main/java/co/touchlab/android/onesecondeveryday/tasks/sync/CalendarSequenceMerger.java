/*
 * Merges one local timeline with its Drive copy. It lists the day folders on both sides and merges
 * the two deleted-folder lists. It then uploads the days found only locally, downloads the days
 * found only on Drive, and returns the days present on both sides whose clip sizes differ. A day
 * whose folder id is in the merged deleted list is removed instead of copied. Conflicts are
 * computed from the day lists taken before any copying, so a day that was just uploaded or
 * downloaded is never reported.
 */
package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.util.OseLogger;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CalendarSequenceMerger {
    private static String TAG = "Sync";

    public static List<CalendarConflict> mergeTimelines(Context context, GoogleApiClient apiClient, Timeline localTimeline, Timeline remoteTimeline) {
        OseLogger.logMessage(TAG, "starting calendar merging : " + localTimeline.getTitle());

        List<DayShell> allLocalDayShells = AbstractFSTask.findDayShellsInTimeline(localTimeline);
        List<DayShell> allRemoteDayShells = AbstractDriveTask.findDayShellsInTimeline(apiClient, remoteTimeline);

        // Both deleted lists are merged before any copying, so a day deleted on either side is
        // dropped on both sides rather than restored from the other.
        DeletedFoldersStorage localDeletedStorage = DeletedFoldersStorage.loadFromLocalFile(localTimeline.directoryPath);
        DeletedFoldersStorage remoteDeletedStorage = DeletedFoldersStorage.loadFromDrive(apiClient, remoteTimeline.getDriveId().asDriveFolder());
        DeletedFoldersStorage mergedDeletedStorage = DeletedFoldersStorage.mergeStorages(context, localDeletedStorage, remoteDeletedStorage);

        SyncLocalStorage.mergeProjectIDs(apiClient, localTimeline, remoteTimeline);

        // These are the local days whose id is absent on Drive. For example, local ids {1,2,3}
        // against remote {2} give 1 and 3.
        List<DayShell> daysToUpload = findMissingDays(apiClient, allRemoteDayShells, allLocalDayShells);
        for (DayShell localDay : daysToUpload) {
            File clipLocalFolder = new File(localTimeline.directoryPath, localDay.dayTitle);

            // The deleted list is keyed on this folder_id property of the day folder, not on the
            // day id.
            String localClipFolderID = FileCustomPropertiesManager.getProperty(clipLocalFolder, "folder_id");
            if (mergedDeletedStorage.hasItem(localClipFolderID)) {
                OseLogger.logMessage(TAG, "Clip is in deleted list, removing from local: " + localDay.getId());
                AbstractFSTask.deleteFileOrFolder(clipLocalFolder);
                continue;
            }

            // Made only for a day that goes up: an empty Drive folder for a deleted day would come
            // back down as an empty day folder.
            DriveFolder clipRemoteFolder = AbstractDriveTask.findOrCreateFolder(apiClient, remoteTimeline.getDriveId().asDriveFolder(), localDay.dayTitle);
            OseLogger.logMessage(TAG, "Uploading local clip: " + localDay.getId());
            AbstractDriveTask.pushLocalDirectory(apiClient, localDay.localFolder, clipRemoteFolder);
        }

        // The remote-only days are computed from the original local list, so days uploaded above
        // do not count as present locally.
        List<DayShell> daysToDownload = findMissingDays(apiClient, allLocalDayShells, allRemoteDayShells);
        for (DayShell remoteDay : daysToDownload) {
            File clipLocalFolder = new File(localTimeline.directoryPath, remoteDay.dayTitle);
            // The folder already exists, because the day came from the remote listing. It is
            // looked up here so its folder_id can be read.
            DriveFolder clipRemoteFolder = AbstractDriveTask.findOrCreateFolder(apiClient, remoteTimeline.getDriveId().asDriveFolder(), remoteDay.dayTitle);

            String remoteClipFolderID = FileCustomPropertiesManager.getDriveProperty(apiClient, clipRemoteFolder, "folder_id");
            if (mergedDeletedStorage.hasItem(remoteClipFolderID)) {
                OseLogger.logMessage(TAG, "Clip is in deleted list, removing from remote: " + remoteDay.getId());
                AbstractDriveTask.deleteFolder(apiClient, clipRemoteFolder);
                continue;
            }

            OseLogger.logMessage(TAG, "Downloading clip: " + remoteDay.getId());
            AbstractDriveTask.pullDirectory(apiClient, clipLocalFolder, clipRemoteFolder);
        }

        OseLogger.logMessage(TAG, "Searching for conflicts...");
        // Only days present on both sides at the start can be conflicts.
        List<CalendarConflict> potentialConflicts = findPotentialConflicts(localTimeline, remoteTimeline, allLocalDayShells, allRemoteDayShells);
        List<CalendarConflict> conflicts = findTrueConflicts(apiClient, potentialConflicts);

        // The merged list is saved to both sides after both passes, so local and Drive hold the
        // same deleted list for the next sync.
        DeletedFoldersStorage.saveToLocal(localTimeline.directoryPath, mergedDeletedStorage);
        DeletedFoldersStorage.saveToDrive(apiClient, remoteTimeline.getDriveId().asDriveFolder(), mergedDeletedStorage);

        OseLogger.logMessage(TAG, "Calendar merging done for: " + localTimeline.getTitle() + "\nfound conflicts count: " + conflicts.size());
        return conflicts;
    }

    /**
     * Returns the days of whatDays whose id matches no day in whereDays, keeping whatDays order.
     * Ids are compared with ==. An empty whereDays returns all of whatDays.
     */
    private static List<DayShell> findMissingDays(GoogleApiClient apiClient, List<DayShell> whereDays, List<DayShell> whatDays) {
        List<DayShell> result = new ArrayList<>();
        boolean isFound = false;
        for (DayShell whatDay : whatDays) {
            isFound = false;
            for (DayShell whereDay : whereDays) {
                if (whatDay.getId() == whereDay.getId()) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                result.add(whatDay);
            }
        }

        return result;
    }

    /**
     * Pairs each local day with the first remote day that has an equal id. A local day with no
     * match is left out, so the result has at most one entry per local day.
     */
    private static List<CalendarConflict> findPotentialConflicts(Timeline localTimeline, Timeline remoteTimeline, List<DayShell> localDays, List<DayShell> remoteDays) {
        List<CalendarConflict> result = new ArrayList<>();

        for (DayShell localDay : localDays) {
            for (DayShell remoteDay : remoteDays) {
                if (localDay.getId() == remoteDay.getId()) {
                    result.add(new CalendarConflict(localTimeline, remoteTimeline, localDay, remoteDay, CalendarConflict.ConflictType.Conflict));
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Keeps a pair only when both clip.mp4 sizes are known and differ. A missing folder, file or
     * metadata leaves that size at 0, which drops the pair. For example, local 1,048,576 bytes
     * against remote 1,200,000 is kept, while equal sizes are not.
     */
    private static List<CalendarConflict> findTrueConflicts(GoogleApiClient apiClient, List<CalendarConflict> conflicts) {
        List<CalendarConflict> result = new ArrayList<>();
        for (CalendarConflict conflict : conflicts) {
            long localFileSize = 0L;
            long remoteFileSize = 0L;

            if (conflict.localDay.localFolder != null) {
                File clipFile = new File(conflict.localDay.localFolder, "clip.mp4");
                if (clipFile.exists()) {
                    localFileSize = clipFile.length();
                }
            }

            if (conflict.remoteDay.remoteFolderID != null) {
                AbstractDriveTask.MetadataCopy metaCopy = AbstractDriveTask.findFileMetadata(apiClient, conflict.remoteDay.remoteFolderID.asDriveFolder(), "clip.mp4");
                if (metaCopy != null) {
                    remoteFileSize = metaCopy.size;
                }
            }

            if (remoteFileSize > 0 && localFileSize > 0 && remoteFileSize != localFileSize) {
                result.add(conflict);
            }
        }

        return result;
    }

    /**
     * Holds one day found on both sides. conflictAction stays None until the user's choice is set.
     */
    public static class CalendarConflict {
        public enum ConflictType {
            Conflict,
            Unwanted
        }

        public Timeline localTimeline;
        public Timeline remoteTimeline;

        public DayShell localDay;
        public DayShell remoteDay;

        public ConflictType conflictType;
        public ConflictAction conflictAction = ConflictAction.None;

        public CalendarConflict(Timeline localTimeline, Timeline remoteTimeline, DayShell localDay, DayShell remoteDay, ConflictType conflictType) {
            this.localTimeline = localTimeline;
            this.remoteTimeline = remoteTimeline;
            this.localDay = localDay;
            this.remoteDay = remoteDay;
            this.conflictType = conflictType;
        }
    }

    /**
     * ContinueMergingTask replaces the local folder for KeepRemote and AcceptUnwanted, replaces
     * the Drive folder for KeepLocal, and deletes the Drive folder for RejectUnwanted. It does
     * nothing for None.
     */
    public enum ConflictAction {
        KeepLocal,
        KeepRemote,

        //for unwanted conflicts
        AcceptUnwanted,
        RejectUnwanted,

        None
    }
}
