/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.tasks.BaseTaskQueue):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.tasks;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs its tasks one at a time, in order, on one background thread. query sees the running task
 * first, then the pending ones, synchronously. A finished task leaves the queue before its
 * onComplete, which runs on the worker thread (callers deliver results through EventBus).
 */
public abstract class BaseTaskQueue
{
    private static final String TAG = "TaskQueue";

    public interface QueueQuery
    {
        void query(BaseTaskQueue queue, Task task);
    }

    public interface QueueListener
    {
        void queueStarted(BaseTaskQueue queue);

        void queueFinished(BaseTaskQueue queue);

        void taskStarted(BaseTaskQueue queue, Task task);

        void taskFinished(BaseTaskQueue queue, Task task);
    }

    protected final Context context;
    private final LinkedList<Task> pending = new LinkedList<Task>();
    private final List<QueueListener> listeners = new CopyOnWriteArrayList<QueueListener>();
    private final ExecutorService worker;
    private Task running;
    private boolean active;

    protected BaseTaskQueue(Context context, final String name)
    {
        this.context = context;
        this.worker = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r, "TaskQueue-" + name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void addListener(QueueListener listener)
    {
        listeners.add(listener);
    }

    public void query(QueueQuery query)
    {
        for (Task task : tasks())
        {
            query.query(this, task);
        }
    }

    /** The running task, then the pending ones in order. */
    protected synchronized List<Task> tasks()
    {
        List<Task> all = new ArrayList<Task>();
        if (running != null)
        {
            all.add(running);
        }
        all.addAll(pending);
        return all;
    }

    /** Adds the task behind every pending task of the same or higher priority. */
    protected synchronized void enqueue(Task task)
    {
        int priority = priority(task);
        int index = pending.size();
        while (index > 0 && priority(pending.get(index - 1)) < priority)
        {
            index--;
        }
        pending.add(index, task);
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                runNext();
            }
        });
    }

    protected int priority(Task task)
    {
        return 0;
    }

    /** Called when run threw; returns whether onComplete should still follow. */
    protected boolean failed(Task task, Throwable error)
    {
        boolean handled = task.handleError(context, error);
        if (!handled)
        {
            Log.w(TAG, "Unhandled error in " + task.getClass().getName(), error);
        }
        return handled;
    }

    /** Called under the queue's lock once the task has left the queue, before onComplete. */
    protected void finished(Task task)
    {
    }

    private void runNext()
    {
        Task task;
        boolean first;
        synchronized (this)
        {
            task = pending.poll();
            if (task == null)
            {
                return;
            }
            running = task;
            first = !active;
            active = true;
        }

        if (first)
        {
            for (QueueListener listener : listeners)
            {
                listener.queueStarted(this);
            }
        }
        for (QueueListener listener : listeners)
        {
            listener.taskStarted(this, task);
        }

        boolean complete;
        try
        {
            task.run(context);
            complete = true;
        }
        catch (Throwable error)
        {
            try
            {
                complete = failed(task, error);
            }
            catch (Throwable inner)
            {
                Log.e(TAG, "Error while handling an error of " + task.getClass().getName(), inner);
                complete = false;
            }
        }

        boolean idle;
        synchronized (this)
        {
            running = null;
            finished(task);
            idle = pending.isEmpty();
            if (idle)
            {
                active = false;
            }
        }

        if (complete)
        {
            try
            {
                task.onComplete(context);
            }
            catch (Throwable error)
            {
                Log.e(TAG, "onComplete failed in " + task.getClass().getName(), error);
            }
        }
        for (QueueListener listener : listeners)
        {
            listener.taskFinished(this, task);
        }
        if (idle)
        {
            for (QueueListener listener : listeners)
            {
                listener.queueFinished(this);
            }
        }
    }
}
