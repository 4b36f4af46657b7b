/*
 * Stand-in for Google Analytics v2's com.google.analytics.tracking.android.EasyTracker: a plain
 * stand-in (no network) that hands out one logging Tracker.
 */
package com.google.analytics.tracking.android;

public class EasyTracker
{
    private static final Tracker TRACKER = new Tracker();

    public static Tracker getTracker()
    {
        return TRACKER;
    }
}
