/*
 * Writes a snapshot of log lines to a new timestamped text file in the app's private files
 * directory, one line per entry. It then queues a SendRemoteLogTask on the persisted task queue,
 * carrying that file's path and the key. The upload is queued only after every line has been
 * written and the file closed without error.
 */
package co.touchlab.android.onesecondeveryday.log;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.tasks.persisted.PersistedTaskQueueFactory;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.persisted.PersistedTaskQueue;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class PrepAndSendLogTask extends Task
{
    private final List<String> log;
    private final String key;

    public PrepAndSendLogTask(List<String> list, String key)
    {
        log = list;
        this.key = key;
    }

    @Override
    protected void run(Context context) throws Throwable
    {
        File file = new File(context.getFilesDir(), "log_" + System.currentTimeMillis() + ".txt");
        FileWriter writer = new FileWriter(file);
        try
        {
            for(String line : log)
            {
                writer.write(line);
                writer.write("\n");
            }
        }
        finally
        {
            // Closing in finally releases the file handle even when a write fails; the exception
            // still propagates, so no upload is queued for a partial file.
            writer.close();
        }
        PersistedTaskQueue persistedTaskQueue = PersistedTaskQueueFactory.getInstance(context);
        SendRemoteLogTask sendRemoteLogTask = new SendRemoteLogTask();
        sendRemoteLogTask.logFile = file.getPath();
        sendRemoteLogTask.key = key;
        persistedTaskQueue.execute(sendRemoteLogTask);
    }

    @Override
    protected boolean handleError(Context context, Throwable throwable)
    {
        // Failures are only reported to Crashlytics, and true is returned to the task framework.
        Crashlytics.logException(throwable);
        return true;
    }
}
