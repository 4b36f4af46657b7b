/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.tasks.Task): a small
 * working replacement written from its callers.
 */
package co.touchlab.android.threading.tasks;

import android.content.Context;

/**
 * One unit of background work. A queue calls run on its worker thread; if run throws, handleError
 * decides: true means "handled" and onComplete still follows, false skips onComplete. The task has
 * already left its queue when onComplete is called.
 */
public abstract class Task
{
    protected abstract void run(Context context) throws Throwable;

    protected abstract boolean handleError(Context context, Throwable e);

    protected void onComplete(Context context)
    {
    }
}
