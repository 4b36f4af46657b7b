/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.tasks.persisted.PersistedTask):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.tasks.persisted;

import android.content.Context;
import android.util.Log;

import co.touchlab.android.threading.errorcontrol.SoftException;
import co.touchlab.android.threading.tasks.Task;

/**
 * A task that is stored until it is done, with its fields, and rebuilt through its no-arg
 * constructor after a restart. A SoftException from run keeps it for a later retry
 * (onTransientError); any other error reaches handleError and onPermanentError, and drops it. Only
 * success leads to onComplete.
 */
public abstract class PersistedTask extends Task
{
    private int priority;

    /** Higher runs first among the pending tasks of the queue. */
    protected void setPriority(int priority)
    {
        this.priority = priority;
    }

    int getPriority()
    {
        return priority;
    }

    public String logSummary()
    {
        return getClass().getSimpleName();
    }

    /** True if the other task makes this one superfluous; such a task is not queued twice. */
    public boolean same(PersistedTask other)
    {
        return false;
    }

    protected void onTransientError(Context context, SoftException error)
    {
        Log.w("PersistedTask", "Will retry " + logSummary(), error);
    }

    protected void onPermanentError(Context context, Throwable error)
    {
        Log.e("PersistedTask", "Dropped " + logSummary(), error);
    }
}
