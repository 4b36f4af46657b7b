/*
 * Refreshes every secret crowd stored in the local database. It queues one GetSecretCrowdCommand
 * per crowd on the shared persisted task queue; the fetching happens in those tasks, not here.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.orm.Crowd;
import co.touchlab.android.onesecondeveryday.data.orm.CrowdQueryHelper;
import co.touchlab.android.onesecondeveryday.tasks.persisted.PersistedTaskQueueFactory;
import co.touchlab.android.threading.errorcontrol.SoftException;
import co.touchlab.android.threading.tasks.persisted.PersistedTask;

import com.crashlytics.android.Crashlytics;

import java.sql.SQLException;
import java.util.List;

public class UpdateSecretCrowdsCommand extends PersistedTask
{
    public UpdateSecretCrowdsCommand()
    {

    }

    @Override
    public String logSummary()
    {
        return "UpdateSecretCrowdsCommand";
    }

    @Override
    public boolean same(PersistedTask command)
    {
        // Any two instances count as the same task.
        return command instanceof UpdateSecretCrowdsCommand;
    }

    @Override
    public void run(Context context) throws SoftException, Throwable
    {
        try
        {
            List<Crowd> secretCrowds = CrowdQueryHelper.getAllSecretCrowds(context);

            for(Crowd secret : secretCrowds)
            {
                // Each code gets its own task, so one crowd's failed fetch happens in that task
                // and does not affect queueing the rest.
                PersistedTaskQueueFactory.getInstance(context).execute(new GetSecretCrowdCommand(secret.secretCode));
            }

        }
        catch (SQLException e)
        {
            // A database read failure is rethrown unchecked, and nothing is queued.
            throw new RuntimeException(e);
        }

    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        Crashlytics.logException(error);
        return true;
    }
}
