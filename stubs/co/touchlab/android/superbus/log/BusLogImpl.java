/*
 * Stand-in for the maker's superbus library (co.touchlab.android.superbus.log.BusLogImpl): only the types and
 * members its (unreached) callers use, so those classes compile.
 */
package co.touchlab.android.superbus.log;

import android.util.Log;

/**
 * The bus's log: passes every call to android.util.Log.
 */
public class BusLogImpl
{
    public int d(String tag, String msg)
    {
        return Log.d(tag, msg);
    }

    public int d(String tag, String msg, Throwable tr)
    {
        return Log.d(tag, msg, tr);
    }

    public int e(String tag, String msg)
    {
        return Log.e(tag, msg);
    }

    public int e(String tag, String msg, Throwable tr)
    {
        return Log.e(tag, msg, tr);
    }

    public int i(String tag, String msg)
    {
        return Log.i(tag, msg);
    }

    public int i(String tag, String msg, Throwable tr)
    {
        return Log.i(tag, msg, tr);
    }

    public int v(String tag, String msg)
    {
        return Log.v(tag, msg);
    }

    public int v(String tag, String msg, Throwable tr)
    {
        return Log.v(tag, msg, tr);
    }

    public int w(String tag, String msg)
    {
        return Log.w(tag, msg);
    }

    public int w(String tag, Throwable tr)
    {
        return Log.w(tag, tr);
    }

    public int w(String tag, String msg, Throwable tr)
    {
        return Log.w(tag, msg, tr);
    }
}
