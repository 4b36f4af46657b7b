// Stand-in for Google Analytics' GoogleAnalytics: a plain stand-in written from its callers (sends nothing).
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics
{
    private static GoogleAnalytics instance;

    private GoogleAnalytics()
    {
    }

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId)
    {
        return new Tracker();
    }
}
