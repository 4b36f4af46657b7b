// Stand-in for Google Play services' Result: a small working replacement written from its callers.
// Every answer of a PendingResult carries a Status.
package com.google.android.gms.common.api;

public interface Result
{
    Status getStatus();
}
