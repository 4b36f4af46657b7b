/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.tasks.helper.KeepAliveService):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.tasks.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An empty started service: while it runs, the process counts as doing work and is kept alive.
 */
public class KeepAliveService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
