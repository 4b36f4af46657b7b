/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.errorcontrol.SoftException):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.errorcontrol;

/**
 * A transient failure: a persisted task that throws it is kept and retried later.
 */
public class SoftException extends Exception
{
    public SoftException(String message)
    {
        super(message);
    }
}
