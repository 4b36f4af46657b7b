/*
 * Runs the sync process of SyncLocalStorage as a JobScheduler job. There are two job ids: a
 * persisted periodic job every 12 hours, and a one-off forced job that carries the FORCE_SYNC
 * extra. onStartJob starts a sync only when none is already running, and only when the job is
 * forced or MainActivity.isRunning() is false; otherwise it asks for a retry. The listener's
 * callbacks are posted to the main looper, where they update an ongoing progress notification, the
 * static progress state the UI can poll, and a local broadcast. That broadcast carries -1 for
 * indeterminate progress, 0 to 100 for a percent, and Integer.MAX_VALUE for completion.
 */
package co.touchlab.android.onesecondeveryday.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.ConflictResolverActivity;
import co.touchlab.android.onesecondeveryday.MainActivity;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.tasks.sync.SyncLocalStorage;
import co.touchlab.ir.util.NetUtils;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SyncService extends JobService {
    /**
     * Held so that the completion callback can call jobFinished for the job that started this run.
     */
    private JobParameters mJobParams;

    /**
     * The listener callbacks post through this handler, so their work runs on the main thread
     * whichever thread calls them.
     */
    private Handler mServiceHandler;
    public static final int JOB_ID_FORCED = 2;
    public static final int JOB_ID_SCHEDULED = 1;
    /**
     * Only the presence of this key is checked; the stored value is an empty string.
     */
    public static final String FORCE_SYNC = "force_sync";

    /**
     * Static, so the UI can read it through isSyncRunning without binding to the service. It is
     * set when a sync starts and cleared in onSyncCompleted.
     */
    private static boolean sIsRunning = false;
    /**
     * -1 means no percent has been reported; it is reset after each completed sync.
     */
    private static int sLastProgress = -1;

    private static int NOTIFICATION_ID_PROGRESS = 1;
    private static int NOTIFICATION_ID_RESULT = 2;

    public SyncService() {
    }

    public static boolean isSyncRunning() {
        return sIsRunning;
    }

    public static int getLastProgress() {
        return sLastProgress;
    }

    /**
     * Outcomes: a job that arrives during a running sync returns false, meaning nothing is left to
     * do. A job that is not forced while MainActivity reports running is finished with a retry
     * request. Any other job starts a sync and stays active until onSyncCompleted.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        boolean result = false;
        if (!sIsRunning) {
            if (!(params.getExtras().containsKey(FORCE_SYNC) || !MainActivity.isRunning())) {
                // needsReschedule=true hands the job back to the scheduler's backoff policy, which
                // is 15 minutes linear for the scheduled job.
                jobFinished(params, true);
                // Returning true keeps the job active so the reschedule request is honoured.
                result = true;
            } else {
                // The flag is set before start so that a second job arriving during this sync
                // takes the first branch.
                sIsRunning = true;
                mJobParams = params;
                mServiceHandler = new Handler(getMainLooper());
                startSyncProcess(this);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returning false asks the scheduler not to retry this job after it stops it.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void startSyncProcess(Context context) {
        SyncLocalStorage syncProcess = new SyncLocalStorage(context, new SyncLocalStorage.SyncStatusUpdateListener() {
            @Override
            public void onSyncStarted() {
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // -1 shows an indeterminate bar until the first percent arrives.
                        showProgressNotification(SyncService.this, -1);
                        sendProgressBroadcast(-1);
                    }
                });

            }

            @Override
            public void onProgressUpdate(final int percent) {
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stored so getLastProgress can report the current percent to screens
                        // opened mid-sync.
                        sLastProgress = percent;
                        showProgressNotification(SyncService.this, percent);
                        sendProgressBroadcast(percent);
                    }
                });
            }

            @Override
            public void onSyncCompleted() {
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // change the sIsRunning state and cancel current notification
                        sIsRunning = false;
                        cancelProgressNotification();

                        // if there are conflicts, show a conflicts notification
                        if(SyncLocalStorage.lastConflicts != null && SyncLocalStorage.lastConflicts.size() > 0) {
                            showConflictsNotification();
                        }

                        // update UI with a broadcast
                        sendProgressBroadcast(Integer.MAX_VALUE);

                        // remember the last sync time
                        AppPreferences.getInstance(SyncService.this).saveLastSyncTime(System.currentTimeMillis());

                        // stop the service
                        jobFinished(mJobParams, false);

                        // reset stored progress
                        sLastProgress = -1;
                    }
                });
            }
        });
        syncProcess.start();
    }

    /**
     * Sent through LocalBroadcastManager, so it reaches only receivers registered inside this
     * app's process.
     */
    private void sendProgressBroadcast(int progress){
        Intent local = new Intent();
        local.setAction("sync_status_reciever_action");
        local.putExtra("progress_key", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }

    /**
     * A percentage of 0 or more sets a determinate bar out of 100; a negative one shows an
     * indeterminate bar.
     */
    private void showProgressNotification(Context context, int percentage) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setOngoing(true)
                .setContentTitle(context.getString(R.string.sync_status_inprogress))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_main)
                .setOngoing(true)
                .setAutoCancel(false);
        if (percentage >= 0)
            mBuilder.setProgress(100, percentage, false);
        else
            mBuilder.setProgress(1, 1, true);

        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID_PROGRESS, notification);
    }

    private void showConflictsNotification(){
        String json = new Gson().toJson(SyncLocalStorage.lastConflicts);
        Intent conflictsIntent = new Intent(this,ConflictResolverActivity.class);
        conflictsIntent.putExtra("conflicts_extra_key", json);
        // With a fixed request code and FLAG_UPDATE_CURRENT, a later conflicts notification
        // overwrites the JSON extra, so tapping it opens the newest conflict list.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, conflictsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        // setOngoing is called twice and the later false value wins, so the notification can be
        // swiped away and auto-cancels when tapped.
        mBuilder.setOngoing(true)
                .setContentTitle(getString(R.string.sync_status_conflicts_title))
                .setContentText(getString(R.string.sync_status_conflicts_description))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_main)
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(ConflictResolverActivity.CONFLICTS_NOTIFICATION_ID, notification);
    }

    private void cancelProgressNotification(){
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID_PROGRESS);
    }

    /**
     * Schedules the periodic job only when no pending job already uses JOB_ID_SCHEDULED, because
     * scheduling that id again would replace the existing job. The job needs any network, persists
     * across reboots, and runs every 12 hours.
     */
    public static void scheduleDailySync(Context context){
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean shouldScheduleJob = true;

        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        if(allPendingJobs != null) {
            for (JobInfo jobInfo : allPendingJobs) {
                if (jobInfo.getId() == JOB_ID_SCHEDULED) {
                    shouldScheduleJob = false;
                    break;
                }
            }
        }

        if(shouldScheduleJob){
            JobInfo job = new JobInfo.Builder(JOB_ID_SCHEDULED, new ComponentName(context,SyncService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(TimeUnit.MINUTES.toMillis(15), JobInfo.BACKOFF_POLICY_LINEAR)
                    .setPeriodic(TimeUnit.HOURS.toMillis(12))
                    .build();

            // Schedule that job and watch the magic happen.
            jobScheduler.schedule(job);
        }
    }

    /**
     * When the device is offline it only shows a toast. Otherwise it schedules a one-off job whose
     * FORCE_SYNC extra makes onStartJob run the sync even while MainActivity reports running.
     * Scheduling again before that job runs replaces the pending job, because the id is fixed.
     */
    public static void forceSync(Context context){
        if (!NetUtils.isOnline(context)) {
            Toast.makeText(context, R.string.sync_no_intenet, Toast.LENGTH_SHORT).show();
            return;
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString(SyncService.FORCE_SYNC, "");

        JobInfo job = new JobInfo.Builder(JOB_ID_FORCED, new ComponentName(context, SyncService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(persistableBundle)
                .build();

        // Schedule that job and watch the magic happen.
        jobScheduler.schedule(job);
    }
}
