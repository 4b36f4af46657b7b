/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.tasks.helper.ServiceBackedQueueListener):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.tasks.helper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;

/**
 * Starts the given service while the queue has work and stops it when the queue is empty, so the
 * process stays alive through long jobs.
 */
public class ServiceBackedQueueListener implements BaseTaskQueue.QueueListener
{
    private final Context context;
    private final Class<? extends Service> serviceClass;

    public ServiceBackedQueueListener(Context context, Class<? extends Service> serviceClass)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serviceClass = serviceClass;
    }

    @Override
    public void queueStarted(BaseTaskQueue queue)
    {
        try
        {
            context.startService(new Intent(context, serviceClass));
        }
        catch (RuntimeException e)
        {
            // Android 8+ refuses background starts; the queue works on without the service.
            Log.w("TaskQueue", "Could not start " + serviceClass.getName(), e);
        }
    }

    @Override
    public void queueFinished(BaseTaskQueue queue)
    {
        context.stopService(new Intent(context, serviceClass));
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
