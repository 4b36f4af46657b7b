/*
 * Removes leftover work files by file-name prefix, first from the app's internal files directory
 * and then from its external movies directory. Matching folders are emptied before they are
 * deleted.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;
import android.os.Environment;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.threading.tasks.Task;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FilenameFilter;

public class CleanTempDataTask extends Task
{
    @Override
    protected void run(Context context) throws Throwable
    {
        TouchlabLog.d(getClass(),"Cleaning up temporary data");
        File fileDir = context.getFilesDir();
        deleteFilesMatching(fileDir, "tempclip_");
        deleteFilesMatching(fileDir, "tempthumb_");

        // This prefix matches any top-level entry starting with clip_, not only temp output.
        deleteFilesMatching(fileDir, "clip_");

        deleteFilesMatching(fileDir, "compile_");

        // There is no underscore, so any name beginning with tempbuild matches.
        deleteFilesMatching(fileDir, "tempbuild");

        File moviesDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        deleteFilesMatching(moviesDir, "tempcomp_");
        deleteFilesMatching(moviesDir, "comp_");
        deleteFilesMatching(moviesDir, "concatlist_");
    }

    private void deleteFilesMatching(File fileDir, final String startString)
    {
        // external storage may be unavailable
        if (fileDir == null)
            return;
        File[] files = fileDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.startsWith(startString);
            }
        });
        // listFiles returns null when the path is not a readable directory.
        if (files == null)
            return;
        for (File file : files)
        {
            // The empty prefix matches every child, so the folder is emptied first; File.delete
            // cannot remove a non-empty directory.
            if(file.isDirectory())
            {
                TouchlabLog.d(getClass(),"FOUND FOLDER: "+file.getName());
                deleteFilesMatching(file, "");
            }
            TouchlabLog.d(getClass(),"DELETE: "+file.getAbsolutePath());
            file.delete();
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable e)
    {
        // Errors are sent to Crashlytics and the task reports them as handled by returning true.
        Crashlytics.logException(e);
        return true;
    }
}
