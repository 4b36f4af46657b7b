package co.touchlab.android.onesecondeveryday.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import co.touchlab.android.onesecondeveryday.ChallengesActivity;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.orm.Challenge;

public class CrowdsNotificationHelper
{
    /**
     Gets a notification builder with conditional values taken from present API version,
     but none that are session specific.
     */
    public static Notification.Builder getBaseBuilder(Context context, Challenge challenge){
        // setFlags replaces every flag set by getLaunchIntent, leaving only CLEAR_TASK and
        // CLEAR_TOP.
        Intent challengeActivityIntent =
                ChallengesActivity.getLaunchIntent(context, challenge.crowd.brand, challenge.crowd.brandIcon, challenge.crowd.localId)
                        .putExtra(CrowdsExtras.CHALLENGE_ID, challenge.localId)
                        .setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // The request code is derived from the challenge id, so each challenge gets its own
        // PendingIntent and FLAG_UPDATE_CURRENT only refreshes the extras for that challenge.
        PendingIntent pi = PendingIntent.getActivity( context, String.valueOf(challenge.localId).hashCode(), challengeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.tagboard_icon)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pi);

        // setShowWhen exists only from API 17.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            builder.setShowWhen(true);
        }
        return builder;
    }

    public static NotificationManager getNotificationManager(Context context){
        return (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
    }
}
