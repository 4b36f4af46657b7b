/*
 * Formats a duration in milliseconds as minutes and seconds, adding an hours field only from one
 * full hour up.
 */
package co.touchlab.android.onesecondeveryday.helper;

import java.util.Locale;

public class TimerHelper
{
    private TimerHelper()
    {
    }

    /**
     * A duration as a clock: 65000 gives "1:05", 3725000 gives "1:02:05".
     */
    public static String formatMillisToClock(long millis)
    {
        // Partial seconds are dropped, so 1999 gives "0:01".
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
