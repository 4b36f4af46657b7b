/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.errorcontrol.NetworkException):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.errorcontrol;

/**
 * No network or no server: transient, so a persisted task that throws it is retried later.
 */
public class NetworkException extends SoftException
{
    public NetworkException(String message)
    {
        super(message);
    }
}
