/*
 * Stand-in for the maker's superbus library (co.touchlab.android.superbus.provider.CommandQuery): only the types and
 * members its (unreached) callers use, so those classes compile.
 */
package co.touchlab.android.superbus.provider;

import co.touchlab.android.superbus.Command;

public interface CommandQuery
{
    void runQuery(Command command);
}
