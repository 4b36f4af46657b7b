// Stand-in for Google Play services' ResultCallback: a small working replacement written from its callers.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result>
{
    void onResult(R result);
}
