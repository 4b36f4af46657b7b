/*
 * Sends bus log output to two places. Every override first writes the same tag, message and
 * throwable to MemLog. It then passes the call to the BusLogImpl method of the same name and
 * returns that method's result, so callers see the superclass's return value unchanged.
 */
package co.touchlab.android.onesecondeveryday.log;

import co.touchlab.android.superbus.log.BusLogImpl;
import co.touchlab.ir.MemLog;

/**
 * The set of overridden levels and overloads is d, e, i and v, each with and without a throwable,
 * plus the three w forms.
 */
public class DebugBusLog extends BusLogImpl
{
    @Override
    public int d(String tag, String msg)
    {
        MemLog.d(tag, msg);
        return super.d(tag, msg);
    }

    @Override
    public int d(String tag, String msg, Throwable tr)
    {
        MemLog.d(tag, msg, tr);
        return super.d(tag, msg, tr);
    }

    @Override
    public int e(String tag, String msg)
    {
        MemLog.e(tag, msg);
        return super.e(tag, msg);
    }

    @Override
    public int e(String tag, String msg, Throwable tr)
    {
        MemLog.e(tag, msg, tr);
        return super.e(tag, msg, tr);
    }

    @Override
    public int i(String tag, String msg)
    {
        MemLog.i(tag, msg);
        return super.i(tag, msg);
    }

    @Override
    public int i(String tag, String msg, Throwable tr)
    {
        MemLog.i(tag, msg, tr);
        return super.i(tag, msg, tr);
    }

    @Override
    public int v(String tag, String msg)
    {
        MemLog.v(tag, msg);
        return super.v(tag, msg);
    }

    @Override
    public int v(String tag, String msg, Throwable tr)
    {
        MemLog.v(tag, msg, tr);
        return super.v(tag, msg, tr);
    }

    /**
     * This is the only overload with no message text, and MemLog.w is given the same tag and
     * throwable.
     */
    @Override
    public int w(String tag, Throwable tr)
    {
        MemLog.w(tag, tr);
        return super.w(tag, tr);
    }

    @Override
    public int w(String tag, String msg, Throwable tr)
    {
        MemLog.w(tag, msg, tr);
        return super.w(tag, msg, tr);
    }

    @Override
    public int w(String tag, String msg)
    {
        MemLog.w(tag, msg);
        return super.w(tag, msg);
    }
}
