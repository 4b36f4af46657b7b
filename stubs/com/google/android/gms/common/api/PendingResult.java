// Stand-in for Google Play services' PendingResult: a small working replacement written from its callers.
// The stand-in does its work when the call is made, so the result is already there: await() returns it at
// once and setResultCallback delivers it on the main looper, as Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
    private final R result;

    public PendingResult(R result)
    {
        this.result = result;
    }

    public R await()
    {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResult(result);
            }
        });
    }
}
