// Stand-in for Google Analytics' Tracker: a plain stand-in written from its callers (sends nothing).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
    Tracker()
    {
    }

    public void setScreenName(String screenName)
    {
    }

    /** Nothing is sent anywhere. */
    public void send(Map<String, String> hit)
    {
    }
}
