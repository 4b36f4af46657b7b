/*
 * Stand-in for the maker's superbus library (co.touchlab.android.superbus.PermanentException): only the types and
 * members its (unreached) callers use, so those classes compile.
 */
package co.touchlab.android.superbus;

public class PermanentException extends Exception
{
    public PermanentException(String message)
    {
        super(message);
    }

    public PermanentException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PermanentException(Throwable cause)
    {
        super(cause);
    }
}
