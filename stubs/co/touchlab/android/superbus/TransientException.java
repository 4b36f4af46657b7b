/*
 * Stand-in for the maker's superbus library (co.touchlab.android.superbus.TransientException): only the types and
 * members its (unreached) callers use, so those classes compile.
 */
package co.touchlab.android.superbus;

public class TransientException extends Exception
{
    public TransientException(String message)
    {
        super(message);
    }

    public TransientException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TransientException(Throwable cause)
    {
        super(cause);
    }
}
