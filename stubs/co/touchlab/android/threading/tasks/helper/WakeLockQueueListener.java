/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.tasks.helper.WakeLockQueueListener):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.tasks.helper;

import android.content.Context;
import android.os.PowerManager;

import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;

/**
 * Holds a partial wake lock while the queue has work (needs the WAKE_LOCK permission).
 */
public class WakeLockQueueListener implements BaseTaskQueue.QueueListener
{
    private final PowerManager.WakeLock wakeLock;

    public WakeLockQueueListener(Context context)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "threading:TaskQueue");
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public void queueStarted(BaseTaskQueue queue)
    {
        wakeLock.acquire();
    }

    @Override
    public void queueFinished(BaseTaskQueue queue)
    {
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    @Override
    public void taskStarted(BaseTaskQueue queue, Task task)
    {
    }

    @Override
    public void taskFinished(BaseTaskQueue queue, Task task)
    {
    }
}
