/*
 * Makes a clip for a crowd challenge, handing the cutting and storage work to a ClipMaker while
 * handling the challenge-side work itself. runFSOperation loads the challenge, announces the start
 * and captures the device location before calling the base operation, so `challenge`, `latitude`
 * and `longitude` are ready for later callbacks. onCrowdClipCreated records the clip path, and
 * onComplete queues the upload and shows a success notification only when that path was recorded.
 * On failure, handleError broadcasts the failure and notifies the user before the base handling.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.superbus.UploadChallengeSubmissionToServerCommand;
import co.touchlab.android.onesecondeveryday.tasks.persisted.PersistedTaskQueueFactory;
import co.touchlab.android.onesecondeveryday.tasks.queries.ProcessingQuery;
import co.touchlab.android.onesecondeveryday.util.CrowdsNotificationHelper;

import java.io.File;
import java.sql.SQLException;

public class CrowdClipMakerTask extends AbstractClipMakerTask
{

    /*
     * Actions
     */
    public static final String ACTION_CHALLENGE_CREATED = "action_challenge_created";
    public static final String ACTION_CLIPPING_STARTED = "clipping_started";

    /*
     * NOTIFICATIONS
     */
    public static final int NOTIFICATION_CHALLENGE_FAILED = 2015;
    /**
     * This shares the failure id, so a success notification replaces an earlier failure
     * notification for this app.
     */
    private static final int NOTIFICATION_CHALLENGE_UPLOAD_SUCCEEDED = 2015;

    /*
     * Members
     */
    private int challengeId;
    private Challenge challenge;
    private String email;
    private double latitude;
    private double longitude;
    private String localClipPath;
    private ClipMaker clipMaker;


    /*
     * CONSTRUCTORS
     */
    protected CrowdClipMakerTask(
            int crowdId,
            String email,
            ClipMaker clipMaker)
    {
        // A challenge clip has no timeline.
        super(null);

        /*
         * Initialize
         */
        this.challengeId = crowdId;
        this.email = email;
        this.clipMaker = clipMaker;
    }

    /*
     * OVERRIDES
     */

    @Override
    protected void runFSOperation(Context context) throws Throwable
    {
        challenge = ChallengeQueryHelper.findChallengeForId(context, challengeId);

        // Initialize
        Intent intent = new Intent()
                .setAction(ACTION_CLIPPING_STARTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Without a location, latitude and longitude stay at 0.0 for the upload.
        Location location = ((OseApplication) context.getApplicationContext()).getLocation();
        if(location != null)
        {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        super.runFSOperation(context);
    }

    @Override
    protected void doFSStuff(File fileStorageLocation) throws Exception
    {
        clipMaker.doFSStuff(fileStorageLocation);
    }

    @Override
    protected String makeFileName()
    {
        // The file name and the id are both the challenge id, which lets isClipping find the task
        // by that same string.
        return String.valueOf(challengeId);
    }

    @Override
    public String getId()
    {
        return String.valueOf(challengeId);
    }

    @Override
    public void cutVideo(Context context, File targetFile) throws Exception
    {
        clipMaker.cutVideo(context, targetFile);
    }

    /**
     * Must run before onComplete, because the upload is only queued when a clip path has been
     * recorded here.
     */
    public void onCrowdClipCreated(Context context, File clipFile) throws SQLException
    {
        TouchlabLog.d(getClass(), "Broadcast that a clip was created: " + clipFile.getAbsolutePath());

        // Initialize
        localClipPath = clipFile.getAbsolutePath();

        // Broadcast event
        broadcastClipped(
                context,
                challenge,
                clipFile
        );
    }

    private static void broadcastClipped(Context context, Challenge crowd, File clipFile)
    {
        AppPreferences preferences = AppPreferences.getInstance(context);
        // Records that at least one clip exists.
        preferences.applyPreference("has_clip", true);

        // Broadcast event
        Intent resultIntent = new Intent()
                .setAction(ACTION_CHALLENGE_CREATED)
                .putExtra("video_name", clipFile.getName())
                .putExtra("challenge_id", crowd.localId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
    }

    /**
     * Tells listeners in the app and then shows a notification naming the challenge.
     */
    private static void broadcastClipFailed(Context context, Challenge crowd)
    {
        // Broadcast event
        Intent resultIntent = new Intent()
                .setAction("challenge_failed_action")
                .putExtra("challenge_id", crowd.localId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);

        String message = String.format(
                context.getString(R.string.clip_failed_challenge),
                crowd.name
        );

        // Build notification
        Notification.Builder builder = CrowdsNotificationHelper.getBaseBuilder(context, crowd);
        NotificationManager notificationManager = CrowdsNotificationHelper.getNotificationManager(context);

        Notification notification = builder
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setTicker(context.getString(R.string.clipping_failed))
                .build();

        notificationManager.notify(NOTIFICATION_CHALLENGE_FAILED, notification);
    }

    @Override
    protected boolean handleError(Context context, Throwable throwable)
    {
        // Failure is reported first; the base class still decides the returned result.
        broadcastClipFailed(context, challenge);

        return super.handleError(context, throwable);
    }

    @Override
    protected void onComplete(
            Context context)
    {
        super.onComplete(context);

        // Have clip path?
        if(localClipPath != null)
        {
            /*
             * Upload the clip
             */
            PersistedTaskQueueFactory.getInstance(context)
                    .execute(new UploadChallengeSubmissionToServerCommand(
                            challenge.localId,
                            localClipPath,
                            email,
                            null,
                            latitude,
                            longitude,
                            System.currentTimeMillis()));

            String message = String.format(
                    context.getString(R.string.challenge_upload_succeeded),
                    challenge.name
            );

            // Build notification
            Notification.Builder builder = CrowdsNotificationHelper.getBaseBuilder(context, challenge);
            NotificationManager notificationManager = CrowdsNotificationHelper.getNotificationManager(context);

            Notification notification = builder
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setTicker(context.getString(R.string.entry_submitted))
                    .build();

            notificationManager.notify(NOTIFICATION_CHALLENGE_UPLOAD_SUCCEEDED, notification);
        }
    }

    /**
     * Queries the clip-maker queue for a task whose id is this crowd id and returns the flag the
     * query sets.
     */
    public static boolean isClipping(Context context, int crowdId)
    {
        ProcessingQuery query = new ProcessingQuery(
                String.valueOf(crowdId),
                null
        );

        loadClipperQueue(context).query(query);

        return query.dayProcessing;
    }

}
