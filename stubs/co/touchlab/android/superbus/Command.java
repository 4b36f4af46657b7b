/*
 * Stand-in for the maker's superbus library (co.touchlab.android.superbus.Command): only the types and
 * members its (unreached) callers use, so those classes compile.
 */
package co.touchlab.android.superbus;

import android.content.Context;

import java.util.Map;

/**
 * A stored command of the old bus. Nothing runs these commands any more.
 */
public abstract class Command
{
    private int priority;

    public String logSummary()
    {
        return getClass().getSimpleName();
    }

    public boolean same(Command command)
    {
        return false;
    }

    protected void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void onPermanentError(Context context, PermanentException exception)
    {
    }

    public void onSuccess(Context context)
    {
    }

    public void onRuntimeMessage(Context context, String type, Map body)
    {
    }

    protected void removeSelf(Context context) throws StorageException
    {
    }
}
