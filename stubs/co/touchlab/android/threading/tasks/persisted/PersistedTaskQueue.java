/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.tasks.persisted.PersistedTaskQueue):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.tasks.persisted;

import android.content.Context;

import co.touchlab.android.threading.errorcontrol.SoftException;
import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * A queue of persisted tasks: every change is written to the store. A task that failed softly
 * stays stored and runs again when the next task is executed or when the queue is next loaded.
 */
public abstract class PersistedTaskQueue extends BaseTaskQueue
{
    private final List<PersistedTask> retries = new ArrayList<PersistedTask>();

    protected PersistedTaskQueue(Context context, String name)
    {
        super(context, name);
    }

    /** Replaces what is stored with the given tasks. */
    protected abstract void store(List<PersistedTask> tasks);

    public synchronized void execute(PersistedTask task)
    {
        for (PersistedTask retry : retries)
        {
            enqueue(retry);
        }
        retries.clear();

        for (Task queued : tasks())
        {
            if (task.same((PersistedTask) queued))
            {
                save();
                return;
            }
        }
        enqueue(task);
        save();
    }

    /** Queues tasks read back from the store. */
    protected synchronized void restore(List<PersistedTask> stored)
    {
        for (PersistedTask task : stored)
        {
            enqueue(task);
        }
    }

    @Override
    protected int priority(Task task)
    {
        return ((PersistedTask) task).getPriority();
    }

    @Override
    protected boolean failed(Task task, Throwable error)
    {
        PersistedTask persisted = (PersistedTask) task;
        if (error instanceof SoftException)
        {
            persisted.onTransientError(context, (SoftException) error);
            synchronized (this)
            {
                retries.add(persisted);
            }
        }
        else
        {
            super.failed(task, error);
            persisted.onPermanentError(context, error);
        }
        return false;
    }

    @Override
    protected void finished(Task task)
    {
        save();
    }

    private synchronized void save()
    {
        List<PersistedTask> all = new ArrayList<PersistedTask>();
        for (Task task : tasks())
        {
            all.add((PersistedTask) task);
        }
        all.addAll(retries);
        store(all);
    }
}
