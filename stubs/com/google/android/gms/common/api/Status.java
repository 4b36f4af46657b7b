// Stand-in for Google Play services' Status: a small working replacement written from its callers.
// A status code where zero (or less) means success.
package com.google.android.gms.common.api;

public final class Status implements Result
{
    public static final Status RESULT_SUCCESS = new Status(0);
    /** Code 13 is Play services' generic ERROR. */
    public static final Status RESULT_ERROR = new Status(13);

    private final int statusCode;

    public Status(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public boolean isSuccess()
    {
        return statusCode <= 0;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    @Override
    public Status getStatus()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return "Status{statusCode=" + statusCode + "}";
    }
}
