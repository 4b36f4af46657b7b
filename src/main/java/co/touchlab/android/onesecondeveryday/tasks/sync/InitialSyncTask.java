/*
 * Runs the first Drive sync and prepares the app folder. It requests a Drive sync and waits for
 * it. On success it migrates old local timelines into folders, creates a default timeline folder
 * if none exist, marks the initial sync complete in preferences and sets success. On failure it
 * logs to Crashlytics and leaves success false. onComplete posts the task itself on the event bus,
 * so listeners can read success.
 */
package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.util.LocalTimelineMigrationHelper;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;

import java.util.List;

public class InitialSyncTask extends AbstractDriveTask
{
    /**
     * This is set to true only at the end of the successful sync branch and otherwise keeps its
     * default of false.
     */
    public boolean success;

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient googleApiClient)
    {
        TouchlabLog.sendAnalytics(context, "onboarding", "initial_sync", String.valueOf(OseApplication.version), null);

        Status status = attemptSync(googleApiClient);

        if(status == null)
        {
            Crashlytics.logException(new Throwable("InitialSyncTask requestSync failed, status is null"));
        }
        else if (!status.isSuccess())
        {
            Crashlytics.logException(new Throwable("InitialSyncTask requestSync failed!!" + status.getStatusCode()));
        }
        else
        {
            DriveFolder appFolder = getAppFolder(googleApiClient);
            migrateOldTimelines(context, googleApiClient, appFolder);

            // The check runs after migration, so any migrated timeline means no default folder is
            // created.
            if (findTimelines(googleApiClient).isEmpty())
            {
                //Create default timeline
                findOrCreateFolder(googleApiClient, appFolder, "time_cc_My Life");
            }

            // The preference is set only on this path, so a failed sync leaves initial sync marked
            // as incomplete.
            AppPreferences.getInstance(context).setInitSyncComplete(true);
            success = true;

            TouchlabLog.d(getClass(),"sync successful, create default timeline and delete folder");
        }
    }

    /**
     * Creates or finds a folder in the app folder for each old local timeline, named by the
     * timeline's title, and logs the folder's Drive id.
     */
    public static void migrateOldTimelines(Context context, GoogleApiClient googleApiClient, DriveFolder appfolder)
    {
        List<Timeline> timelines = LocalTimelineMigrationHelper.getOldLocalTimelines(context);

        for(Timeline t : timelines)
        {
            DriveFolder timelineFolder = findOrCreateFolder(googleApiClient, appfolder, t.getTitle());
            TouchlabLog.d(InitialSyncTask.class, "Migrated timeline: " + t.getTitle() + " folder id: " + timelineFolder.getDriveId().toString());
        }
    }

    /**
     * Blocks on await until Drive answers the sync request, then logs the status and the elapsed
     * time in seconds. For example, a delta of 2350 ms is logged as 2.35.
     */
    private Status attemptSync(GoogleApiClient googleApiClient)
    {
        long tStart = System.currentTimeMillis();

        Status status = Drive.DriveApi.requestSync(googleApiClient).await();
        long tEnd = System.currentTimeMillis();
        long tDelta = tEnd - tStart;
        double elapsedSeconds = tDelta / 1000.0;
        TouchlabLog.d(getClass(),"sync code: "+status.getStatusCode()+" success: "+status.isSuccess()+"--elapsed time:"+Double.toString(elapsedSeconds));
        return status;
    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        return true;
    }

    @Override
    protected void onComplete(Context context)
    {
        // The event carries this task instance, so subscribers can check its success field.
        EventBusExt.getDefault().post(this);
    }
}
