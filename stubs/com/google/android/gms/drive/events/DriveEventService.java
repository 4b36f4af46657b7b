// Stand-in for Google Play services' DriveEventService: a small working replacement written from its callers.
// A plain service that would receive completion events; the local Drive store sends none.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DriveEventService extends Service
{
    public void onCompletion(CompletionEvent event)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
