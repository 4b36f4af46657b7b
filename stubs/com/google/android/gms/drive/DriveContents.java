// Stand-in for Google Play services' Drive DriveContents: a small working replacement written from its callers.
// Read contents stream the stored file; write contents collect bytes in a pending file that replaces the stored
// one on commit (or becomes the new file's contents in DriveFolder.createFile).
package com.google.android.gms.drive;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents
{
    private final DriveId driveId;
    private final InputStream input;
    private final File pending;
    private OutputStream output;

    DriveContents(DriveId driveId, InputStream input, File pending)
    {
        this.driveId = driveId;
        this.input = input;
        this.pending = pending;
    }

    /** Null for contents opened for writing. */
    public InputStream getInputStream()
    {
        return input;
    }

    /** Null for contents opened for reading. */
    public OutputStream getOutputStream()
    {
        if (output == null && pending != null)
        {
            try
            {
                output = new FileOutputStream(pending);
            }
            catch (FileNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return output;
    }

    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes, ExecutionOptions options)
    {
        try
        {
            LocalDriveStore.of(client).commit(driveId, takePending(), changes);
            return new PendingResult<Status>(Status.RESULT_SUCCESS);
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "commit " + driveId, e);
            return new PendingResult<Status>(Status.RESULT_ERROR);
        }
    }

    /** Closes the contents without saving: the reader is closed and unsaved bytes are dropped. */
    public void discard(GoogleApiClient client)
    {
        try
        {
            if (input != null)
            {
                input.close();
            }
            File unsaved = takePending();
            if (unsaved != null)
            {
                unsaved.delete();
            }
        }
        catch (IOException e)
        {
            Log.w(LocalDriveStore.TAG, "discard " + driveId, e);
        }
    }

    /** Closes the writer and hands over the written bytes; null for read contents. */
    File takePending() throws IOException
    {
        if (output != null)
        {
            output.close();
        }
        return pending;
    }
}
