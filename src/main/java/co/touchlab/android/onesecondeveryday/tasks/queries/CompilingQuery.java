/*
 * A queue query that looks at each task handed to it and copies the compilation of any
 * AbstractCompilationTask into comp. Each match overwrites comp, so it ends up holding the last
 * such task seen, or null if there were none.
 */
package co.touchlab.android.onesecondeveryday.tasks.queries;

import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.tasks.compile.AbstractCompilationTask;
import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;

public class CompilingQuery implements BaseTaskQueue.QueueQuery
{
    /**
     * Stays null when no compilation task is seen.
     */
    public Compilation comp = null;

    @Override
    public void query(BaseTaskQueue queue, Task task)
    {

        if (task instanceof AbstractCompilationTask)
        {
            AbstractCompilationTask act = (AbstractCompilationTask) task;
            comp = ((AbstractCompilationTask) task).comp;
        }
    }
}
