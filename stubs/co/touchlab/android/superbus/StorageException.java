/*
 * Stand-in for the maker's superbus library (co.touchlab.android.superbus.StorageException): only the types and
 * members its (unreached) callers use, so those classes compile.
 */
package co.touchlab.android.superbus;

public class StorageException extends Exception
{
    public StorageException(String message)
    {
        super(message);
    }

    public StorageException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public StorageException(Throwable cause)
    {
        super(cause);
    }
}
