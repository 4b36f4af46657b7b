/*
 * Stand-in for Google Analytics v2's com.google.analytics.tracking.android.Tracker: a plain
 * stand-in (no network). Events go to android.util.Log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker
{
    public void sendEvent(String category, String action, String label, Long value)
    {
        Log.d("EasyTracker", category + " / " + action + " / " + label + " / " + value);
    }
}
