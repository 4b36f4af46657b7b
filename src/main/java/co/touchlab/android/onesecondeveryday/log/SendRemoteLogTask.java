/*
 * Persisted task that uploads one log file written by PrepAndSendLogTask. It reads the whole file
 * into memory and sends it with a PUT to the uploadLog2 path of the crowds server, with the key as
 * a header. It deletes the file only after the client reports no error. Both public fields must be
 * set before the task is queued, since run reads them.
 */
package co.touchlab.android.onesecondeveryday.log;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.network.QueueClient;
import org.apache.commons.io.IOUtils;
import co.touchlab.android.threading.errorcontrol.SoftException;
import co.touchlab.android.threading.tasks.persisted.PersistedTask;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SendRemoteLogTask extends PersistedTask
{
    public String logFile;
    public String key;

    public SendRemoteLogTask()
    {
        setPriority(5);
    }

    @Override
    protected void run(Context context) throws SoftException, Throwable
    {
        QueueClient client = new QueueClient(context.getString(R.string.crowds_url));
        client.setConnectionTimeout(10000);

        File file = new File(logFile);

        FileInputStream logStream = new FileInputStream(file);
        try
        {
            byte[] logBytes = IOUtils.toByteArray(logStream);
            client.addHeader("key", key);
            client.put("uploadLog2", "text/plain", logBytes);
        }
        catch(IOException e)
        {
            // IOExceptions from reading or sending propagate unchanged, while finally still closes
            // the stream.
            throw e;
        }
        finally
        {
            logStream.close();
        }
        // Runs after the stream is closed; if it throws, the delete below is skipped and the file
        // stays on disk.
        client.checkAndThrowError();

        file.delete();
    }

    @Override
    protected boolean handleError(Context context, Throwable throwable)
    {
        // Failures are only reported to Crashlytics, and true is returned to the task framework.
        Crashlytics.logException(throwable);
        return true;
    }
}
