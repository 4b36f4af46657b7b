// Stand-in for Google Play services' DriveApi: a small working replacement written from its callers.
// Entry points into the local Drive store: the app folder (root of everything), new contents, handles by id.
package com.google.android.gms.drive;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class DriveApi
{
    public static class MetadataBufferResult implements Result
    {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer)
        {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus()
        {
            return status;
        }

        /** Null when the folder could not be read. */
        public MetadataBuffer getMetadataBuffer()
        {
            return buffer;
        }
    }

    public static class DriveContentsResult implements Result
    {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents)
        {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus()
        {
            return status;
        }

        /** Null when the file could not be opened. */
        public DriveContents getDriveContents()
        {
            return contents;
        }
    }

    DriveApi()
    {
    }

    /** Made on first use. */
    public DriveFolder getAppFolder(GoogleApiClient client)
    {
        try
        {
            return LocalDriveStore.of(client).appFolder().asDriveFolder();
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "getAppFolder", e);
            return null;
        }
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client)
    {
        DriveContents contents = null;
        try
        {
            contents = new DriveContents(null, null, LocalDriveStore.of(client).newContentsFile());
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "newDriveContents", e);
        }
        return new PendingResult<DriveContentsResult>(new DriveContentsResult(contents != null ? Status.RESULT_SUCCESS : Status.RESULT_ERROR, contents));
    }

    /** The local store is always up to date. */
    public PendingResult<Status> requestSync(GoogleApiClient client)
    {
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id)
    {
        return id.asDriveFolder();
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id)
    {
        return id.asDriveFile();
    }
}
