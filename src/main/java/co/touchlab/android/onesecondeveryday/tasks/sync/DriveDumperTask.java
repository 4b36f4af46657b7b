/*
 * Copies the whole Drive app folder into a new timestamped directory on external storage, walking
 * folders recursively and downloading every file. An item whose name is already used in the same
 * local folder gets a _copy_N suffix, so nothing is overwritten. Before each file, the task posts
 * itself on the event bus with a status text and a running count and size. onComplete posts it
 * again with isCompleted set.
 */
package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.util.OseLogger;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DriveDumperTask extends AbstractDriveTask {
    private static final String TAG = "DriveDumper";

    /**
     * The status is rebuilt before each file and read by whoever receives the posted task.
     */
    public String lastStatus = "";
    private int downloadedCount = 0;
    private long downloadedSize = 0;

    public static void runTask(Context context) {
        if (!TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(context), DriveDumperTask.class)) {
            TaskQueue.loadQueueDefault(context).execute(new DriveDumperTask());
        }
    }

    public boolean isCompleted;

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient apiClient) throws Throwable {
        // The millisecond timestamp gives each run a new directory name.
        File extDir = new File(Environment.getExternalStorageDirectory(), "drive_dump_" + System.currentTimeMillis());
        if (!extDir.exists()) {
            // Only the parent directory is created here. pullDirectoryDuplicate creates the
            // directory itself.
            extDir.getParentFile().mkdirs();
        }

        pullDirectoryDuplicate(apiClient, extDir, getAppFolder(apiClient));
    }

    /**
     * Exceptions from a file download are caught outside the loop, so one failed file ends the
     * walk of that folder. The caller's folder still continues with its next child. The buffer is
     * released in every case.
     */
    public void pullDirectoryDuplicate(GoogleApiClient apiClient, final File localDirectory, final DriveFolder remoteFolder) {
        final File localFolder = selectFreeFileName(localDirectory.getParent(), localDirectory.getName());
        localFolder.mkdirs();

        MetadataBuffer mdBuffer = null;
        try {
            DriveApi.MetadataBufferResult result = remoteFolder.listChildren(apiClient).await();
            mdBuffer = result.getMetadataBuffer();

            if (mdBuffer == null) {
                Log.e("DriveClient", "can't list child remote items for local path: " + localFolder);
                return;
            }

            for (Metadata md : mdBuffer) {
                if (md.isFolder()) {
                    DriveFolder childRemoteFolder = md.getDriveId().asDriveFolder();
                    // A child folder's title is read with a separate metadata request.
                    Metadata mmd = childRemoteFolder.getMetadata(apiClient).await().getMetadata();
                    String folderName = mmd.getTitle();
                    pullDirectoryDuplicate(apiClient, new File(localFolder, folderName), childRemoteFolder);
                } else {
                    pullFileDuplicate(apiClient, md.getDriveId(), localFolder, md.getTitle());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mdBuffer != null) {
                mdBuffer.release();
            }
        }
    }

    public void pullFileDuplicate(GoogleApiClient apiClient, DriveId driveId, File localFolder, String fileName) throws IOException {
        lastStatus = "Downloading: " + localFolder + "/" + fileName;
        // Integer division shows whole megabytes; for example, 5,767,168 bytes shows 5.
        lastStatus = lastStatus + "\n\nDownloaded: " + downloadedCount + " Total size(MB): " + downloadedSize / 1024 / 1024;
        EventBusExt.getDefault().post(this);

        DriveApi.DriveContentsResult driveContentsResult = driveId.asDriveFile().open(apiClient, DriveFile.MODE_READ_ONLY, null).await();

        DriveContents driveContents = driveContentsResult.getDriveContents();
        if (driveContents != null) {
            try {
                InputStream inputStream = driveContents.getInputStream();

                File localFile = selectFreeFileName(localFolder.getAbsolutePath(), fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(localFile);
                try {
                    IOUtils.copy(inputStream, fileOutputStream);
                } finally {
                    // The nested finally closes the output stream even if closing the input stream
                    // throws.
                    try {
                        inputStream.close();
                    } finally {
                        fileOutputStream.close();
                    }
                }

                // The count is updated only after a complete copy, so the status counts finished
                // files.
                downloadedCount++;
                downloadedSize += localFile.length();
            } finally {
                // The Drive contents are discarded in finally, so they are released even when the
                // copy throws.
                driveContents.discard(apiClient);
            }
        } else {
            OseLogger.logMessage("ADriveTask", "failed to pull file with name: " + fileName + " to: " + localFolder + " null contents");
        }
    }

    /**
     * Returns the first unused name: fileName itself, else fileName_copy_0, then _copy_1, and so
     * on. For example, with clip.mp4 and clip.mp4_copy_0 both taken, it returns clip.mp4_copy_1.
     */
    private static File selectFreeFileName(String parent, String fileName) {
        int x = 0;
        File result = new File(parent, fileName);
        while (result.exists()) {
            result = new File(parent, fileName + "_copy_" + x);
            x++;
        }

        return result;
    }

    @Override
    protected boolean handleError(Context context, Throwable t) {
        return false;
    }

    @Override
    protected void onComplete(Context context) {
        isCompleted = true;
        EventBusExt.getDefault().post(this);
    }
}
