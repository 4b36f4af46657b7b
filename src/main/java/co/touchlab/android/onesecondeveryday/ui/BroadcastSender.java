/*
 * Sends app-local broadcasts whose intent action is one of the two table constants. Receivers
 * registered with LocalBroadcastManager for that action get them; other apps do not see them.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastSender
{
    public static final String CROWD_TABLE = "CROWD_TABLE";
    public static final String CHALLENGE_TABLE = "CHALLENGE_TABLE";

    private static void sendBroadcast(Context context, String broadcast){
        // The intent carries only the action string, with no extras.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(broadcast));
    }

    public static void makeCrowdTableBroadcast(Context context){
        sendBroadcast(context, CROWD_TABLE);
    }

    public static void makeChallengeTableBroadcast(Context context){
        sendBroadcast(context, CHALLENGE_TABLE);
    }

}
