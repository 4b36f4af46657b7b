package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;

/**
 * Asks Drive to bring its view of the app folder up to date, on the default queue. Posts itself
 * when done, whatever the outcome; subscribers read success.
 */
public class DriveSyncTask extends AbstractDriveTask
{
    /**
     * Stays false when Drive could not be reached or refused the sync.
     */
    public boolean success;

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient googleApiClient)
    {
        Status status = Drive.DriveApi.requestSync(googleApiClient).await();
        success = status != null && status.isSuccess();
        TouchlabLog.d(getClass(), "Drive sync finished, success: " + success);
    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        TouchlabLog.e(getClass(), error);
        success = false;
        return true;
    }

    @Override
    protected void onComplete(Context context)
    {
        EventBusExt.getDefault().post(this);
    }
}
