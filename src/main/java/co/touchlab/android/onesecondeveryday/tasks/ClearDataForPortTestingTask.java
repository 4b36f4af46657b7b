/*
 * Wipes the user's data for port testing. It deletes every timeline folder and the PortDone
 * folder. On Android 4.4 and later it also asks ActivityManager to clear all of the app's user
 * data.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import java.io.File;
import java.util.List;

public class ClearDataForPortTestingTask extends AbstractFSTask
{
    @Override
    protected void runFSOperation(Context context) throws Throwable
    {
        List<Timeline> timelines = findTimelines(context);
        for(Timeline timeline:timelines)
        {
            TouchlabLog.w(getClass(), "Clearing timeline" + timeline.getTitle());
            File timelineFolder = new File(timeline.getDirectoryPath());
            deleteFileOrFolder(timelineFolder);
        }

        // findOrCreateFolder creates PortDone if it is missing, so the delete below always has a
        // target.
        File testingFolder = findOrCreateFolder(getAppFolder(context), "PortDone");
        TouchlabLog.w(getClass(), "Clearing port done folder");
        deleteFileOrFolder(testingFolder);

        // clearApplicationUserData exists only from API 19, which is why this check is needed.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT)
        {
            TouchlabLog.w(getClass(), "Clearing App Data");
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.clearApplicationUserData(); // note: it has a return value!
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable e)
    {
        // Returns false, unlike the clip tasks, which return true from handleError.
        return false;
    }
}
