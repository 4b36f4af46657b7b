/*
 * Stand-in for the maker's superbus library (co.touchlab.android.superbus.provider.sqlite.SqliteCommand): only the types and
 * members its (unreached) callers use, so those classes compile.
 */
package co.touchlab.android.superbus.provider.sqlite;

import android.content.Context;

import co.touchlab.android.superbus.Command;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

public abstract class SqliteCommand extends Command
{
    public abstract void callCommand(Context context) throws TransientException, PermanentException;
}
