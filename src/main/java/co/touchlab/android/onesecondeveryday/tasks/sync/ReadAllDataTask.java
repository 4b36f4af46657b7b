/*
 * Walks the app's Drive folder recursively and writes every entry to the remote log: folders as
 * their path, files as their path plus size. It is run inline by PortOldSyncTask before a Drive
 * port to record the folder state. Errors are reported to Crashlytics.
 */
package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.log.RemoteLog;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;

public class ReadAllDataTask extends AbstractDriveTask
{

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        Crashlytics.logException(error);

        return true;
    }

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient client) throws Throwable
    {
        DriveFolder folder = getAppFolder(client);
        String currentPath = "/";
        readShowFolder(client, currentPath, folder);
    }

    /**
     * Depth-first: each subfolder is logged, then recursed into with its title and "/" appended,
     * so nested entries appear under paths like "/A/B".
     */
    private void readShowFolder(GoogleApiClient client, String currentPath, DriveFolder currentFolder) throws Throwable
    {
        DriveApi.MetadataBufferResult bufferResult = currentFolder.listChildren(client).await();
        // Starts as null so the finally block releases the buffer only if it was actually
        // obtained.
        MetadataBuffer mdb = null;
        try
        {
            mdb = bufferResult.getMetadataBuffer();
            for(Metadata metadata : mdb)
            {
                if(metadata.isFolder())
                {
                    RemoteLog.log(currentPath + metadata.getTitle());
                    DriveFolder nextFolder = Drive.DriveApi.getFolder(client, metadata.getDriveId());
                    readShowFolder(client, currentPath + metadata.getTitle() + "/", nextFolder);

                }
                else
                    RemoteLog.log(currentPath + metadata.getTitle() + " | " + metadata.getFileSize());
            }
        }

        finally
        {
            if(mdb != null)
                mdb.release();
        }
    }
}
