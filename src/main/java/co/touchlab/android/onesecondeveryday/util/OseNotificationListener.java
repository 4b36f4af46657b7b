/*
 * Keeps one ongoing progress notification in step with background task queues. The constructor
 * registers the same listener on both the persisted task queue and the clipper queue. A queue
 * starting, or any task finishing, re-evaluates the notification, and a queue finishing cancels
 * it. The notification is shown only while native processing is off and the clipper queue still
 * holds a compilation task. porting is always false here, so "Compiling video" is the only text
 * that appears.
 */
package co.touchlab.android.onesecondeveryday.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import co.touchlab.android.onesecondeveryday.MainActivity;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.CalendarCompilationTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.FreestyleCompilationTask;
import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.persisted.storage.DefaultPersistedTaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OseNotificationListener
{
    /**
     * One fixed id is used for both notify and cancel, so each update replaces the same
     * notification.
     */
    public static final int     NOTIFICATION_ID        = 98239879;
	/**
	 * The application context is stored, so the queues' reference to this listener keeps no
	 * shorter-lived context.
	 */
	private final Context context;

    /**
     * Handle events coming from task queues and show notifications
     * appropriately.
     */
    BaseTaskQueue.QueueListener  listener                                    = new BaseTaskQueue.QueueListener()
    {

        @Override
        public void queueStarted( BaseTaskQueue baseTaskQueue )
        {
            showNotification();
        }

        @Override
        public void queueFinished( BaseTaskQueue baseTaskQueue )
        {
            // Cancels without rechecking, so either queue finishing removes the notification until
            // the next queue start or task-finished event re-evaluates it.
            hideNotification();
        }

        @Override
        public void taskStarted( BaseTaskQueue baseTaskQueue, Task task )
        {
            // Don't care to respond to this at this point
        }

        @Override
        public void taskFinished( BaseTaskQueue baseTaskQueue, Task task )
        {
            // Rechecked after every task, so the notification goes away once no compilation task
            // remains.
            showNotification();
        }
    };

    public OseNotificationListener(Context context)
    {
		this.context = context.getApplicationContext();
        DefaultPersistedTaskQueue.getInstance( this.context ).addListener(listener);
        AbstractClipMakerTask.loadClipperQueue(this.context).addListener(listener);
    }

    private void hideNotification(){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Show a notification if there are active tasks in "our" app.
     */
    private void showNotification(){
        DefaultPersistedTaskQueue.getInstance( context );
        boolean    porting        = false;

        boolean comping;
        // With native processing on, compilation is not tracked through the clipper queue, so no
        // notification is shown.
        if(AppPreferences.getInstance( context ).useNativeProcessing()) {
            comping = false;
        }
        else {
            BaseTaskQueue clipperQueue = AbstractClipMakerTask.loadClipperQueue( context );
            // True if the clipper queue holds a task of either compilation class.
            comping = TaskQueueHelper.hasTasksOfType( clipperQueue, FreestyleCompilationTask.class, CalendarCompilationTask.class );
        }
        if (porting || comping)
        {

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with no flags, so every show reuses one PendingIntent for
            // MainActivity.
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

            // An indeterminate progress bar, ongoing and not auto-cancelled, so the user cannot
            // swipe the notification away while work runs.
            Notification.Builder builder = new Notification.Builder(context).setContentTitle(context.getString(R.string.app_name)).setContentIntent(pi)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_stat_main).setAutoCancel(false).setProgress(0, 0, true).setOngoing(true);
            if (porting || comping)
            {
                List<String> allTasks = new ArrayList<String>();

                if (porting)
                    allTasks.add("Porting clips");

                if (comping)
                    allTasks.add("Compiling video");

                // E.g. both flags set would give "Porting clips, Compiling video"; with porting
                // false the text is just "Compiling video".
                String notificationText = StringUtils.join(allTasks, ", ");
                builder.setContentText(notificationText);
                builder.setTicker(notificationText);
            }

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
		else
		{
            // Runs when nothing is left to report, so a stale notification is cleared.
            hideNotification();
		}
	}

}
