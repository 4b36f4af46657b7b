/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.tasks.TaskQueue): a
 * small working replacement written from its callers.
 */
package co.touchlab.android.threading.tasks;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Named task queues, one per name for the application. A new Application (as Robolectric makes for
 * each test) gets new queues.
 */
public class TaskQueue extends BaseTaskQueue
{
    private static final String DEFAULT_NAME = "default";
    private static final Map<String, TaskQueue> QUEUES = new HashMap<String, TaskQueue>();

    private TaskQueue(Context context, String name)
    {
        super(context, name);
    }

    public static TaskQueue loadQueueDefault(Context context)
    {
        return loadQueue(context, DEFAULT_NAME);
    }

    public static synchronized TaskQueue loadQueue(Context context, String name)
    {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TaskQueue queue = QUEUES.get(name);
        if (queue == null || queue.context != app)
        {
            queue = new TaskQueue(app, name);
            QUEUES.put(name, queue);
        }
        return queue;
    }

    /** The flag has no visible meaning in the callers and is ignored. */
    public static TaskQueue loadQueue(Context context, String name, boolean flag)
    {
        return loadQueue(context, name);
    }

    public void execute(Task task)
    {
        enqueue(task);
    }
}
