/*
 * Static logging helpers that join any number of values into one space-separated string and pass
 * it, tagged with Debug.class, to the TouchlabLog method of the same level.
 */
package co.touchlab.android.onesecondeveryday.log;

import co.touchlab.android.onesecondeveryday.OseApplication;

public class Debug
{

    private Debug(){}

    public static String TAG = OseApplication.class.getSimpleName();

    public static void d(Object... messages)
    {
        TouchlabLog.d(Debug.class, joinMessages(messages));
    }

    public static void i(Object... messages)
    {
        TouchlabLog.i(Debug.class, joinMessages(messages));
    }

    public static void w(Object... messages)
    {
        TouchlabLog.w(Debug.class, joinMessages(messages));
    }

    public static void e(Object... messages)
    {
        TouchlabLog.e(Debug.class, joinMessages(messages));
    }

    private static StringBuilder sb = new StringBuilder();

    /**
     * Synchronized because every call resets and reuses the one shared builder; a null value
     * appends as "null", and ("a", 1) yields "a 1 " with a trailing space.
     */
    private static synchronized String joinMessages(Object[] messages)
    {
        sb.setLength(0);
        for(Object o: messages)
        {
            sb.append(o).append(" ");
        }
        return sb.toString();
    }
}
