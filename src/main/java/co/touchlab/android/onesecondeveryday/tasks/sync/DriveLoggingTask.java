/*
 * Writes a debug report of the Drive app folder to the app log. The report lists every folder and
 * file with its size, and for each timeline its type, clip count, folder id and deleted-folder
 * list. It ends with the deleted-folder list stored at the app-folder root. The task posts itself
 * on the event bus with a new status text before each of the three steps, and again with
 * isCompleted set when it finishes.
 */
package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.util.OseLogger;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Stack;

public class DriveLoggingTask extends AbstractDriveTask {
    private static final String TAG = "DriveLogger";
    public String lastStatus = "";
    public boolean isCompleted;

    public static void runTask(Context context) {
        if (!TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(context), DriveLoggingTask.class)) {
            TaskQueue.loadQueueDefault(context).execute(new DriveLoggingTask());
        }
    }

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient apiClient) throws Throwable {
        OseLogger.logMessage(TAG, "\n\n=====Starting Drive Logger Task=====\n");

        lastStatus = "Logging remote files...";
        EventBus.getDefault().post(this);
        logFiles(apiClient, getAppFolder(apiClient));

        lastStatus = "Logging remote timelines...";
        EventBus.getDefault().post(this);
        logTimelines(apiClient);

        lastStatus = "Logging global storage...";
        EventBus.getDefault().post(this);
        logGlobalDstorage(apiClient);

        OseLogger.logMessage(TAG, "\n=====Finishing Drive Logger Task=====\n\n");
    }

    @Override
    protected boolean handleError(Context context, Throwable t) {
        return false;
    }

    private void logTimelines(GoogleApiClient apiClient) {
        List<Timeline> timelines = findTimelines(apiClient);
        OseLogger.logMessage(TAG, "Found remote timelines: " + timelines.size());

        for (Timeline tl : timelines) {
            // Any type other than Calendar is labelled Freestyle.
            String tlType = (tl.getType() == Timeline.Type.Calendar) ? "Calendar" : "Freestyle";
            OseLogger.logMessage(TAG, "Found timeline: " + tl.getTitle() + " with clip count: " + tl.getClipCount() + " of type: " + tlType);
            OseLogger.logMessage(TAG, "Folder id: " + FileCustomPropertiesManager.getDriveProperty(apiClient, tl.getDriveId().asDriveFolder(), "folder_id"));

            // This list is read from the timeline's own folder, separate from the root-level list
            // logged in logGlobalDstorage.
            DeletedFoldersStorage storage = DeletedFoldersStorage.loadFromDrive(apiClient, tl.getDriveId().asDriveFolder());
            OseLogger.logMessage(TAG, "launching dstorage debugging...");
            OseLogger.logMessage(TAG, storage.logItems());
        }
    }

    private void logGlobalDstorage(GoogleApiClient apiClient) {
        DeletedFoldersStorage storage = DeletedFoldersStorage.loadFromDrive(apiClient, getAppFolder(apiClient));
        OseLogger.logMessage(TAG, "launching global dstorage debugging...");
        OseLogger.logMessage(TAG, storage.logItems());
    }

    /**
     * Walks the tree depth first, using an explicit stack instead of recursion. For each popped
     * folder it lists the children, pushes the subfolders for later, and appends one line per
     * child. The whole report is logged once at the end.
     */
    private void logFiles(GoogleApiClient apiClient, final DriveFolder rootRemoteFolder) {
        int dirCount = 0;
        int fileCount = 0;
        StringBuilder currentInfo = new StringBuilder();

        MetadataBuffer mdBuffer = null;
        Stack<DriveDirInfo> stack = new Stack<>();

        // %root stands for the app folder in every path. For example, file b inside folder A is
        // logged as "File: %root/A/b" followed by its size.
        stack.push(new DriveDirInfo(rootRemoteFolder, "%root"));
        while (!stack.empty()) {
            DriveDirInfo dirInfo = stack.pop();

            try {
                DriveApi.MetadataBufferResult result = dirInfo.driveFolder.listChildren(apiClient).await();
                mdBuffer = result.getMetadataBuffer();

                for (Metadata md : mdBuffer) {
                    if (md.isFolder()) {
                        // The stack is last-in first-out, so subfolders are visited in reverse of
                        // the listing order.
                        stack.push(new DriveDirInfo(md.getDriveId().asDriveFolder(), dirInfo.path + "/" + md.getTitle()));
                        currentInfo.append("DIR: ");
                        dirCount++;
                    } else {
                        fileCount++;
                        currentInfo.append("File: ");
                    }

                    currentInfo.append(dirInfo.path + "/" + md.getTitle());
                    currentInfo.append(" ");
                    currentInfo.append(md.getFileSize());
                    currentInfo.append("\n");
                }
            } finally {
                // Each folder's listing buffer is released when that folder is done, even if
                // iteration throws.
                if (mdBuffer != null) {
                    mdBuffer.release();
                }
            }
        }

        currentInfo.append("\n");
        currentInfo.append("Total directories count: " + dirCount + " files count: " + fileCount + "\n");

        OseLogger.logMessage(TAG, currentInfo.toString());
    }

    @Override
    protected void onComplete(Context context) {
        isCompleted = true;
        EventBusExt.getDefault().post(this);
    }

    /**
     * Pairs a Drive folder with the display path built for it in the report.
     */
    public static class DriveDirInfo {
        public DriveFolder driveFolder;
        public String path;

        public DriveDirInfo(DriveFolder driveFolder, String path) {
            this.driveFolder = driveFolder;
            this.path = path;
        }
    }
}
