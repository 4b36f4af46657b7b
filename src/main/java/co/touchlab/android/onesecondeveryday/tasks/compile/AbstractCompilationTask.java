/*
 * Runs one video compilation of a timeline and reports the outcome. runFSOperation starts a fresh
 * log, fills comp with the timeline title and the subclass title, and asks the subclass's
 * combineVideos for the result. A null result, or one without fileAbsPath, is thrown as failure; a
 * result with a path gets a success notification and a local broadcast. handleError sets status to
 * EMPTY for CompileVideos.EmptyCompilationException; for any other error it sets FAILED, uploads
 * the log, reports to Crashlytics and shows a failure notification. onComplete posts the task
 * itself on the event bus so subscribers can read status and comp.
 */
package co.touchlab.android.onesecondeveryday.tasks.compile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import co.touchlab.android.onesecondeveryday.CompilationsActivity;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.VideoPlayerActivity;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.LinkedList;

public abstract class AbstractCompilationTask extends AbstractFSTask{
    /**
     * Timeline being compiled; its title goes into comp.timeline and the object itself is passed
     * to combineVideos.
     */
    Timeline timeline;

    /**
     * One id for every notification this class posts or cancels, so a new compilation notification
     * replaces the previous one.
     */
    public static final int COMPILATION_COMPLETE_NOTIFICATION = 3737373;
    public static final int SUCCESS = 0;
    public static final int EMPTY = 1;
    public static final int FAILED = 2;
    /**
     * Starts at SUCCESS; within this class only handleError changes it, to EMPTY or FAILED.
     */
    public int status = SUCCESS;
    public Compilation comp;

    /**
     * Static, so all instances share one list; it is replaced at the start of each run and again
     * after success, leaving a failed run's lines for sendLogs.
     */
    public static LinkedList<String> logs;

    /**
     * Action set on the copy of the player intent that is broadcast locally after success.
     */
    public static final String ACTION_COMPILATION_CREATED = "comp_created";

    public AbstractCompilationTask(Context c, Timeline timeline) {
        this.timeline = timeline;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable{
        // The first two entries of each run's log are the user app id and the current time.
        logs = new LinkedList<String>();
        logs.add(AppPreferences.getInstance(context).getUserAppId());
        logs.add(new Date().toString());
        String message = "Starting compilation";
        TouchlabLog.d(getClass(), message);
        logs.add(message);

        comp = new Compilation();
        comp.timeline = timeline.getTitle();
        comp.title = getTitle();

        // A null result and a result without fileAbsPath both count as failure below.
        Compilation outComp = combineVideos(context, timeline);

        if(outComp != null){
            message = "Compilation not null: "+outComp.title;
            TouchlabLog.d(getClass(), message);
            logs.add(message);

            if(outComp.fileAbsPath != null){
                message = "Compilation has file path, successful!";
                TouchlabLog.d(getClass(), message);
                logs.add(message);

                updateSuccessfulNotification(outComp, context);

                // Emptying the log after success keeps this run's lines out of any later upload.
                logs = new LinkedList<String>();
            }else{
                message = "Compilation has no file path!";
                TouchlabLog.d(getClass(), message);
                logs.add(message);
                throw new Throwable(message);
            }
        }else{
            message = "Compilation is null, failed!";
            TouchlabLog.d(getClass(), message);
            logs.add(message);
            throw new Throwable(message);
        }
    }

    /**
     * Posts a plain notification with no content intent under the shared id; the empty and failure
     * messages use it with the same text as title and body.
     */
    public static void notify(String message, String ContentText, Context c) {
        NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(c);

        b.setContentTitle(message)
                .setTicker(message)
                .setContentText(ContentText)
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_main);

        notificationManager.notify(COMPILATION_COMPLETE_NOTIFICATION, b.build());
    }

    /**
     * Clears the compilation notification.
     */
    public static void clearCompilationNotification(Context c){
        NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(COMPILATION_COMPLETE_NOTIFICATION);
    }

    /**
     * Must return a Compilation whose fileAbsPath is set for the run to succeed; returning null or
     * leaving the path unset makes runFSOperation throw.
     */
    protected abstract Compilation combineVideos(Context context, Timeline timeline) throws Throwable;

    /**
     * Becomes comp.title.
     */
    protected abstract String getTitle();

    private void updateBlankCompilationNotification(Context context){
        String message = context.getString(R.string.no_days_to_concat);
        notify(message, message, context);
    }

    private void updateFailedNotification(Context context) {
        String message = context.getString(R.string.compilation_failed);
        notify(message, message, context);
    }

    private void updateSuccessfulNotification(Compilation compilation, Context context) {
        String title = compilation.title;
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification already shown under the shared id before the success
        // notification is built.
        nm.cancel(COMPILATION_COMPLETE_NOTIFICATION);

        Notification notification;
        // Player intent for the new video; it is cloned for the rating action, the share action
        // and the broadcast, so every copy carries the same uri and extras.
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setData(compilation.uri);
        intent.putExtra("title", title);
        intent.putExtra("icon", R.drawable.ic_compilations);

        PendingIntent pendingIntent;

        try
        {
            //Build a back stack with CompilationsActivity as the parent
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // With CompilationsActivity as parent, Back from the player returns to the
            // compilations list; FLAG_UPDATE_CURRENT swaps in this intent's extras on any matching
            // PendingIntent.
            stackBuilder.addParentStack(CompilationsActivity.class);
            stackBuilder.addNextIntent(intent);
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e)
        {
            // If building the back stack throws, the notification opens the player directly, with
            // no parent stack.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        String tickerText = context.getString(R.string.compilation_complete);
        String message = context.getString(R.string.compilation_touch, title);

        int icon = R.drawable.ic_stat_main;
        Bitmap icon_bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(tickerText)
                .setTicker(tickerText)
                .setContentText(message)
                .setSmallIcon(icon)
                .setLargeIcon(icon_bitmap)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setLargeIcon(icon_bitmap);

        // Action buttons and BigPictureStyle are used only from API 16; older devices get the
        // basic notification through the deprecated getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (AppPreferences.getInstance(context).isShowingReminder()) {
                Intent ratingIntent = (Intent) intent.clone();
                ratingIntent.putExtra("SHOW_RATINGS_SCREEN", true);// tell VideoPlayerActivity to show the ratings screen
                // Request codes 2213, 1212 and 0 differ because the system tells PendingIntents
                // apart by intent and request code but not by extras, so the rating, share and
                // content intents stay separate.
                PendingIntent ratingPendingIntent = PendingIntent.getActivity(context, 2213, ratingIntent, 0);
                builder.addAction(R.drawable.ic_action_star, context.getString(R.string.rate_1se), ratingPendingIntent);
            }

            Intent shareIntent = (Intent)intent.clone();
            shareIntent.putExtra("SHOW_SHARE", true);
            PendingIntent sharePendingIntent = PendingIntent.getActivity(context, 1212, shareIntent, 0);
            builder.addAction(R.drawable.ic_action_share, context.getString(R.string.share), sharePendingIntent);

            // Thumbnail is looked up in MediaStore by compilation.id; when none is returned the
            // notification keeps the standard layout without a big picture.
            Bitmap thumb_bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), compilation.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            if (thumb_bitmap != null) {
                notification = new Notification.BigPictureStyle(builder).setSummaryText(message).bigPicture(thumb_bitmap).build();
            } else {
                notification = builder.build();
            }
        } else {
            //noinspection deprecation
            notification = builder.getNotification();
        }

        nm.notify(COMPILATION_COMPLETE_NOTIFICATION, notification);

        // Listeners get the video's uri and title through this broadcast.
        Intent updateIntent = (Intent)intent.clone();
        updateIntent.setAction(ACTION_COMPILATION_CREATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    /**
     * A failed upload is only logged as a warning, so error handling carries on.
     */
    private void sendLogs(Context context){
        try{
            TouchlabLog.sendCustomLog(context, logs, getClass());
        }catch(Throwable t){
            TouchlabLog.w(AbstractCompilationTask.class, "Failed when uploading custom log to server");
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable error) {
        // An empty compilation sets EMPTY only: no log upload, crash report or failure
        // notification.
        if(error instanceof CompileVideos.EmptyCompilationException){
            status = EMPTY;
        }else{
            status = FAILED;
            // Adds the error message to the current run's log before it is uploaded.
            logs.add(error.getMessage());
            sendLogs(context);
            Crashlytics.logException(error);
            updateFailedNotification(context);
        }

        // Returns true for every error.
        return true;
    }

    @Override
    protected void onComplete(Context context) {
        // Posts the task itself, so subscribers can read status and comp.
        EventBusExt.getDefault().post(this);
    }
}
