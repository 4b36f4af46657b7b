/*
 * Puts commands into the application's bus provider, either on the calling thread or through one
 * shared background thread.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.superbus.Command;
import co.touchlab.android.superbus.StorageException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BusHelper
{
    /**
     * A single-thread executor, so async submissions run one at a time in the order they were
     * submitted.
     */
    static ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static void submitCommandAsync(final Context context, final Command command)
    {
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                submitCommandSync(context, command);
            }
        });
    }

    public static void submitCommandSync(final Context context, final Command command)
    {
        // The application context must be an OseApplication, or this cast throws.
        OseApplication application = (OseApplication) context.getApplicationContext();

        try
        {
            application.getProvider().put(application, command);
        }
        catch(StorageException e)
        {
            // A storage failure becomes unchecked; on the async path it is thrown on the executor
            // thread, not to the caller.
            throw new RuntimeException(e);
        }
    }
}
