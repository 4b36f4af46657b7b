// Stand-in for Google Play services' Drive DriveResource: a small working replacement written from its callers.
// A handle on one item of the local Drive store; every call is done at once and its result returned.
package com.google.android.gms.drive;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class DriveResource
{
    public static class MetadataResult implements Result
    {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata)
        {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus()
        {
            return status;
        }

        /** Null when the item does not exist. */
        public Metadata getMetadata()
        {
            return metadata;
        }
    }

    private final DriveId driveId;

    DriveResource(DriveId driveId)
    {
        this.driveId = driveId;
    }

    public DriveId getDriveId()
    {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client)
    {
        Metadata metadata = null;
        try
        {
            metadata = LocalDriveStore.of(client).metadata(driveId);
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "getMetadata " + driveId, e);
        }
        return new PendingResult<MetadataResult>(new MetadataResult(metadata != null ? Status.RESULT_SUCCESS : Status.RESULT_ERROR, metadata));
    }

    /** Deletes for good; a folder goes with everything in it. */
    public PendingResult<Status> delete(GoogleApiClient client)
    {
        try
        {
            LocalDriveStore.of(client).delete(driveId);
            return new PendingResult<Status>(Status.RESULT_SUCCESS);
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "delete " + driveId, e);
            return new PendingResult<Status>(Status.RESULT_ERROR);
        }
    }

    /** A trashed item no longer shows in listings and queries. */
    public PendingResult<Status> trash(GoogleApiClient client)
    {
        try
        {
            LocalDriveStore.of(client).trash(driveId);
            return new PendingResult<Status>(Status.RESULT_SUCCESS);
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "trash " + driveId, e);
            return new PendingResult<Status>(Status.RESULT_ERROR);
        }
    }
}
