/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.tasks.utils.TaskQueueHelper):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.tasks.utils;

import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;

public class TaskQueueHelper
{
    /** True if a pending or running task of the queue is one of the given types. */
    public static boolean hasTasksOfType(BaseTaskQueue queue, final Class<?>... types)
    {
        final boolean[] found = new boolean[1];
        queue.query(new BaseTaskQueue.QueueQuery()
        {
            @Override
            public void query(BaseTaskQueue queue, Task task)
            {
                for (Class<?> type : types)
                {
                    if (type.isInstance(task))
                    {
                        found[0] = true;
                    }
                }
            }
        });
        return found[0];
    }
}
