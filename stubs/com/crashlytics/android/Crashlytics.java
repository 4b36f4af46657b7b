/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): a plain stand-in (no network).
 * Logs and caught exceptions go to android.util.Log under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable)
    {
        Log.w(TAG, "logException", throwable);
    }

    public static void log(String msg)
    {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg)
    {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void setUserIdentifier(String identifier)
    {
        Log.d(TAG, "user identifier: " + identifier);
    }

    public static void setUserName(String name)
    {
        Log.d(TAG, "user name: " + name);
    }
}
