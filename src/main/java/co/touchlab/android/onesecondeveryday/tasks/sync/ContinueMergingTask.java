/*
 * Applies, as a queued Drive task, the action chosen for each day conflict that
 * CalendarSequenceMerger found. Depending on the action, it replaces the local day folder with the
 * Drive copy, replaces the Drive copy with the local folder, or deletes the Drive copy. Conflicts
 * left at None are skipped.
 */
package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.util.OseLogger;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFolder;

import java.io.File;
import java.util.List;

public class ContinueMergingTask extends AbstractDriveTask {
    private static final String TAG = "Sync";
    private List<CalendarSequenceMerger.CalendarConflict> mItems;

    /**
     * A task is queued only when the default queue holds none of this type. A call made while one
     * is pending therefore drops its conflicts list.
     */
    public static void runSync(Context context, List<CalendarSequenceMerger.CalendarConflict> conflicts) {
        if (!TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(context), ContinueMergingTask.class)) {
            TaskQueue.loadQueueDefault(context).execute(new ContinueMergingTask(conflicts));
        }
    }

    public ContinueMergingTask(List<CalendarSequenceMerger.CalendarConflict> items) {
        mItems = items;
    }

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient apiClient) throws Throwable {
        continueMerging(apiClient, mItems);
    }

    @Override
    protected boolean handleError(Context context, Throwable t) {
        return false;
    }

    /**
     * Conflicts are handled in list order. The actions are exclusive, so at most one branch runs
     * per conflict.
     */
    public static void continueMerging(GoogleApiClient apiClient, List<CalendarSequenceMerger.CalendarConflict> conflictsToContinue) {
        OseLogger.logMessage(TAG, "Processing conflicts as marked by user");
        for (CalendarSequenceMerger.CalendarConflict conflict : conflictsToContinue) {

            //local conflict or unwanted
            if (conflict.conflictAction == CalendarSequenceMerger.ConflictAction.KeepRemote || conflict.conflictAction == CalendarSequenceMerger.ConflictAction.AcceptUnwanted) {
                OseLogger.logMessage(TAG, "Removing local and downloading remote for: " + conflict.remoteDay.dayTitle);
                File clipLocalFolder = new File(conflict.localTimeline.directoryPath, conflict.localDay.dayTitle);
                // The old local folder is deleted first, so the result holds only what the pull
                // writes.
                if (clipLocalFolder.exists()) {
                    AbstractFSTask.deleteFileOrFolder(clipLocalFolder);
                }

                DriveFolder remoteClipFolder = AbstractDriveTask.findOrCreateFolder(apiClient, conflict.remoteTimeline.getDriveId().asDriveFolder(),
                        conflict.remoteDay.dayTitle);
                // The local path is built from the local day's title and the Drive folder from the
                // remote day's title. These were paired by id, not by title.
                AbstractDriveTask.pullDirectory(apiClient, clipLocalFolder, remoteClipFolder);
            }

            if (conflict.conflictAction == CalendarSequenceMerger.ConflictAction.KeepLocal) {
                OseLogger.logMessage(TAG, "Removing remote and uploading for: " + conflict.remoteDay.dayTitle);
                DriveFolder remoteClipFolder = AbstractDriveTask.findOrCreateFolder(apiClient, conflict.remoteTimeline.getDriveId().asDriveFolder(),
                        conflict.remoteDay.dayTitle);
                AbstractDriveTask.deleteFolder(apiClient, remoteClipFolder);

                // The folder is looked up again because the handle above refers to the folder that
                // was just deleted. findOrCreateFolder gives a fresh folder to push into.
                remoteClipFolder = AbstractDriveTask.findOrCreateFolder(apiClient, conflict.remoteTimeline.getDriveId().asDriveFolder(), conflict.remoteDay.dayTitle);
                File clipLocalFolder = new File(conflict.localTimeline.directoryPath, conflict.localDay.dayTitle);
                AbstractDriveTask.pushLocalDirectory(apiClient, clipLocalFolder, remoteClipFolder);
            }

            //unwanted conflict
            if (conflict.conflictAction == CalendarSequenceMerger.ConflictAction.RejectUnwanted) {
                OseLogger.logMessage(TAG, "Removing remote: " + conflict.remoteDay.dayTitle);
                DriveFolder remoteClipFolder = AbstractDriveTask.findOrCreateFolder(apiClient, conflict.remoteTimeline.getDriveId().asDriveFolder(),
                        conflict.remoteDay.dayTitle);
                // Only the Drive copy is removed. The local folder is left as it is.
                AbstractDriveTask.deleteFolder(apiClient, remoteClipFolder);
            }
        }
    }
}
