package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;
import android.os.Environment;

import co.touchlab.android.onesecondeveryday.SyncDebugActivity;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

/**
 * Debug task that copies the Drive app folder, the local app folder, or both into the sync debug
 * logs folder, so they are packed together with the logs. It posts itself before each step and
 * once more, with isCompleted set, at the end.
 */
public class FilesDumpTask extends AbstractDriveTask
{
    public static class DumpOptions
    {
        public boolean isDumpingRemoteFiles;
        public boolean isDumpingLocalFiles;
    }

    public String lastStatus = "";
    public boolean isCompleted;
    private final DumpOptions options;

    public FilesDumpTask(DumpOptions options)
    {
        this.options = options;
    }

    public static void runTask(Context context, DumpOptions options)
    {
        if(!TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(context), FilesDumpTask.class))
        {
            TaskQueue.loadQueueDefault(context).execute(new FilesDumpTask(options));
        }
    }

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient apiClient) throws Throwable
    {
        File dumpRoot = new File(Environment.getExternalStorageDirectory(), SyncDebugActivity.FOLDER_NAME);

        if(options.isDumpingRemoteFiles)
        {
            lastStatus = "Copying remote files...";
            EventBusExt.getDefault().post(this);
            // The dumper posts its own progress while it downloads.
            new DriveDumperTask().pullDirectoryDuplicate(apiClient, new File(dumpRoot, "remote_files"), getAppFolder(apiClient));
        }

        if(options.isDumpingLocalFiles)
        {
            lastStatus = "Copying local files...";
            EventBusExt.getDefault().post(this);
            File localCopy = new File(dumpRoot, "local_files");
            localCopy.mkdirs();
            File appFolder = AbstractFSTask.getAppFolder(context);
            if(appFolder != null)
            {
                AbstractFSTask.copyDirectory(appFolder, localCopy);
            }
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable t)
    {
        // Logged and treated as done, so the debug screen can still pack what was collected.
        TouchlabLog.e(getClass(), t);
        return true;
    }

    @Override
    protected void onComplete(Context context)
    {
        isCompleted = true;
        EventBusExt.getDefault().post(this);
    }
}
