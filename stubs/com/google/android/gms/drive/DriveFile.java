// Stand-in for Google Play services' Drive DriveFile: a small working replacement written from its callers.
// Opens a file of the local Drive store for reading, or for writing new contents that replace it on commit.
package com.google.android.gms.drive;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class DriveFile extends DriveResource
{
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    public interface DownloadProgressListener
    {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    DriveFile(DriveId driveId)
    {
        super(driveId);
    }

    /** The result holds null contents when the file does not exist. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener)
    {
        DriveContents contents = null;
        try
        {
            contents = LocalDriveStore.of(client).open(getDriveId(), mode);
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "open " + getDriveId(), e);
        }
        return new PendingResult<DriveApi.DriveContentsResult>(
                new DriveApi.DriveContentsResult(contents != null ? Status.RESULT_SUCCESS : Status.RESULT_ERROR, contents));
    }
}
