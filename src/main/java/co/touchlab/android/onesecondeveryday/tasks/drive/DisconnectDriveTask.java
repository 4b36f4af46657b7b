/*
 * Signs the user out of Google Drive by clearing the default account on the Google API client,
 * then optionally deletes the local app folder and relaunches the app's launch activity in a fresh
 * task. runTask does not queue a new task when the default queue already holds a
 * DisconnectDriveTask. The clean-up and restart run in the result callback, after the
 * clear-and-reconnect request returns, not when runDriveOperation itself returns.
 */
package co.touchlab.android.onesecondeveryday.tasks.drive;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class DisconnectDriveTask extends AbstractDriveTask {

    /**
     * Set by the caller; when true, the whole app folder is deleted once the account is cleared.
     */
    private boolean mIsDeleteLocalFiles = false;

    public DisconnectDriveTask(boolean isDeleteLocalFiles) {
        mIsDeleteLocalFiles = isDeleteLocalFiles;
    }

    public static void runTask(Context context, boolean isDeleteLocFiles) {
        if(!TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(context), DisconnectDriveTask.class))
            TaskQueue.loadQueueDefault(context).execute(new DisconnectDriveTask(isDeleteLocFiles));
    }

    @Override
    protected void runDriveOperation(final Context context, final GoogleApiClient googleApiClient) throws Throwable {
        googleApiClient.clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {

            @Override
            public void onResult(@NonNull Status status) {
                // The status is never checked, so a failed clear still disconnects, deletes and
                // restarts.
                googleApiClient.disconnect();
                if (mIsDeleteLocalFiles)
                    AbstractFSTask.deleteFileOrFolder(AbstractFSTask.getAppFolder(context));
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // NEW_TASK is required when starting an activity from a non-activity Context, and
                // CLEAR_TASK drops the existing back stack so the app restarts from its launch
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }

        });
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        return false;
    }

    @Override
    protected void onComplete(Context context) {

    }
}
