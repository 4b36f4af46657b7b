// Stand-in for Google Play services' Drive DriveFolder: a small working replacement written from its callers.
// Lists, queries and creates direct children in the local Drive store.
package com.google.android.gms.drive;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;

public class DriveFolder extends DriveResource
{
    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    public static class DriveFileResult implements Result
    {
        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile)
        {
            this.status = status;
            this.driveFile = driveFile;
        }

        @Override
        public Status getStatus()
        {
            return status;
        }

        public DriveFile getDriveFile()
        {
            return driveFile;
        }
    }

    public static class DriveFolderResult implements Result
    {
        private final Status status;
        private final DriveFolder driveFolder;

        DriveFolderResult(Status status, DriveFolder driveFolder)
        {
            this.status = status;
            this.driveFolder = driveFolder;
        }

        @Override
        public Status getStatus()
        {
            return status;
        }

        public DriveFolder getDriveFolder()
        {
            return driveFolder;
        }
    }

    DriveFolder(DriveId driveId)
    {
        super(driveId);
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client)
    {
        return queryChildren(client, null);
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query)
    {
        MetadataBuffer buffer = null;
        try
        {
            buffer = new MetadataBuffer(LocalDriveStore.of(client).children(getDriveId(), query));
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "listChildren " + getDriveId(), e);
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(
                new DriveApi.MetadataBufferResult(buffer != null ? Status.RESULT_SUCCESS : Status.RESULT_ERROR, buffer));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changes)
    {
        DriveFolder folder = null;
        try
        {
            folder = LocalDriveStore.of(client).create(getDriveId(), changes, true, null).asDriveFolder();
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "createFolder in " + getDriveId(), e);
        }
        return new PendingResult<DriveFolderResult>(new DriveFolderResult(folder != null ? Status.RESULT_SUCCESS : Status.RESULT_ERROR, folder));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents)
    {
        return createFile(client, changes, contents, null);
    }

    /**
     * Null contents make an empty file. A second file with the same title is a new item, as in Drive.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents,
                                                     ExecutionOptions options)
    {
        DriveFile file = null;
        try
        {
            // The options argument is never read here, unlike Play services, which can use it to
            // send a completion event once the new file reaches the server.
            file = LocalDriveStore.of(client).create(getDriveId(), changes, false, contents != null ? contents.takePending() : null).asDriveFile();
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "createFile in " + getDriveId(), e);
        }
        return new PendingResult<DriveFileResult>(new DriveFileResult(file != null ? Status.RESULT_SUCCESS : Status.RESULT_ERROR, file));
    }
}
