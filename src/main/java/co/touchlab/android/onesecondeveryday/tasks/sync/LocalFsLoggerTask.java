/*
 * Logs a debug picture of local storage: a recursive listing of the app folder, every local
 * timeline with its clip count, folder id and deleted-folder list, and then the global
 * deleted-folder list. runTask queues the task only when the default queue holds none of this
 * type. runFSOperation runs the three steps in a fixed order and posts the task on the event bus
 * before each one, with lastStatus naming that step. When there is no app folder it logs that and
 * returns before any post. Errors are logged and reported as handled, and onComplete marks the
 * task done and posts it a last time.
 */
package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.util.OseLogger;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import java.io.File;
import java.util.List;
import java.util.Stack;

/**
 * Debug task, the local twin of DriveLoggingTask: logs a listing of the local app folder, the
 * local timelines with their deleted-folder lists, and the global deleted-folder list. It posts
 * itself before each step and once more, with isCompleted set, at the end.
 */
public class LocalFsLoggerTask extends AbstractFSTask
{
    /**
     * Set before each post; subscribers read it from the posted task to show the running step.
     */
    private static final String TAG = "LocalFsLogger";
    public String lastStatus = "";
    /**
     * Set only in onComplete, so a subscriber can tell the final post from the progress posts.
     */
    public boolean isCompleted;

    public static void runTask(Context context)
    {
        // Check-then-execute, so repeated requests do not stack several loggers in the queue.
        if(!TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(context), LocalFsLoggerTask.class))
        {
            TaskQueue.loadQueueDefault(context).execute(new LocalFsLoggerTask());
        }
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable
    {
        OseLogger.logMessage(TAG, "\n\n=====Starting Local Storage Logger Task=====\n");
        File appFolder = getAppFolder(context);
        if(appFolder == null)
        {
            OseLogger.logMessage(TAG, "No local app folder");
            return;
        }

        // The status is set before the post so the receiver sees the step that is about to run.
        lastStatus = "Logging local files...";
        EventBusExt.getDefault().post(this);
        logFiles(appFolder);

        lastStatus = "Logging local timelines...";
        EventBusExt.getDefault().post(this);
        logTimelines(context);

        lastStatus = "Logging local global storage...";
        EventBusExt.getDefault().post(this);
        // The global list is read from the app folder root, while each timeline's list is read
        // from its own directory in logTimelines.
        logStorage("launching global dstorage debugging...", appFolder.getAbsolutePath());

        OseLogger.logMessage(TAG, "\n=====Finishing Local Storage Logger Task=====\n\n");
    }

    private void logTimelines(Context context)
    {
        List<Timeline> timelines = findTimelines(context);
        OseLogger.logMessage(TAG, "Found local timelines: " + timelines.size());

        for(Timeline tl : timelines)
        {
            // Any type other than Calendar is labelled Freestyle.
            String tlType = (tl.getType() == Timeline.Type.Calendar) ? "Calendar" : "Freestyle";
            OseLogger.logMessage(TAG, "Found timeline: " + tl.getTitle() + " with clip count: " + getClipCount(tl) + " of type: " + tlType);
            // The folder id is a custom property stored on the timeline's directory.
            OseLogger.logMessage(TAG, "Folder id: " + FileCustomPropertiesManager.getProperty(new File(tl.getDirectoryPath()), "folder_id"));
            logStorage("launching dstorage debugging...", tl.getDirectoryPath());
        }
    }

    private void logStorage(String title, String folderPath)
    {
        // A null result means the file could not be read; it is logged as such instead of failing
        // the task.
        DeletedFoldersStorage storage = DeletedFoldersStorage.loadFromLocalFile(folderPath);
        OseLogger.logMessage(TAG, title);
        OseLogger.logMessage(TAG, storage == null ? "unreadable dstorage file" : storage.logItems());
    }

    /**
     * Same format as DriveLoggingTask.logFiles: paths start at "%root", and the counts cover all
     * nested levels but not the root folder itself.
     */
    private void logFiles(File rootFolder)
    {
        int dirCount = 0;
        int fileCount = 0;
        StringBuilder currentInfo = new StringBuilder();

        // Two stacks are kept in step: every folder push is paired with its path push, so each pop
        // of folders matches the pop of paths.
        Stack<File> folders = new Stack<>();
        Stack<String> paths = new Stack<>();
        folders.push(rootFolder);
        paths.push("%root");
        while(!folders.empty())
        {
            File folder = folders.pop();
            String path = paths.pop();
            // listFiles gives null for a folder it cannot list; that folder is skipped and the
            // walk goes on.
            File[] children = folder.listFiles();
            if(children == null)
            {
                continue;
            }

            for(File child : children)
            {
                if(child.isDirectory())
                {
                    folders.push(child);
                    paths.push(path + "/" + child.getName());
                    currentInfo.append("DIR: ");
                    dirCount++;
                }
                else
                {
                    currentInfo.append("File: ");
                    fileCount++;
                }
                // For a root holding folder "a" with file "x.mp4", this writes "DIR: %root/a" and
                // later "File: %root/a/x.mp4" with its length, ending with counts 1 and 1; the
                // stack walks the last listed subfolder first.
                currentInfo.append(path).append("/").append(child.getName()).append(" ").append(child.length()).append("\n");
            }
        }

        currentInfo.append("\n");
        currentInfo.append("Total directories count: " + dirCount + " files count: " + fileCount + "\n");

        OseLogger.logMessage(TAG, currentInfo.toString());
    }

    @Override
    protected boolean handleError(Context context, Throwable t)
    {
        // Logged and treated as done, so the debug screen moves on to its next step.
        TouchlabLog.e(getClass(), t);
        OseLogger.logMessage(TAG, "Local logging failed: " + t);
        return true;
    }

    @Override
    protected void onComplete(Context context)
    {
        // Set before the post so the subscriber sees the finished state in this final event.
        isCompleted = true;
        EventBusExt.getDefault().post(this);
    }
}
