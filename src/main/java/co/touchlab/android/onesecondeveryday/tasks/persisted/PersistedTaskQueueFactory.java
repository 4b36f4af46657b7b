package co.touchlab.android.onesecondeveryday.tasks.persisted;

import android.content.Context;

import co.touchlab.android.threading.tasks.persisted.PersistedTaskQueue;
import co.touchlab.android.threading.tasks.persisted.storage.DefaultPersistedTaskQueue;

/**
 * The process's one persisted task queue. The first call reads the stored tasks from disk, so
 * callers fetch it off the main thread.
 */
public class PersistedTaskQueueFactory
{
    public static PersistedTaskQueue getInstance(Context context)
    {
        return DefaultPersistedTaskQueue.getInstance(context);
    }
}
