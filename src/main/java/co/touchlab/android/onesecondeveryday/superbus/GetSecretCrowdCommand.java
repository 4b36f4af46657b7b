/*
 * Fetches one crowd by its secret code through DataHelper as a persisted task, and broadcasts that
 * the crowd table changed once the task completes.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.network.DataHelper;
import co.touchlab.android.onesecondeveryday.ui.BroadcastSender;
import co.touchlab.android.threading.errorcontrol.SoftException;
import co.touchlab.android.threading.tasks.persisted.PersistedTask;

import com.crashlytics.android.Crashlytics;

public class GetSecretCrowdCommand extends PersistedTask
{
    private String secretCode;

    public GetSecretCrowdCommand(String code)
    {
        this.secretCode = code;
    }

    /**
     * Builds a task with no secret code set.
     */
    public GetSecretCrowdCommand()
    {

    }

    @Override
    public String logSummary()
    {
        return "GetSecretCrowdCommand[secretCode=" + secretCode + "]";
    }

    @Override
    public boolean same(PersistedTask command)
    {
        if (command instanceof GetSecretCrowdCommand)
        {
            GetSecretCrowdCommand um = (GetSecretCrowdCommand) command;

            // Two tasks are the same only when they hold equal secret codes; tasks for different
            // codes are kept apart.
            return secretCode.equals(um.secretCode);
        }
        else
            return false;
    }

    @Override
    public void run(Context context) throws SoftException, Throwable {
        DataHelper.loadSecretCrowd(context, secretCode);
    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        // Every error is logged to Crashlytics, and the method returns true.
        Crashlytics.logException(error);
        return true;
    }

    @Override
    public void onComplete(Context context) {
        super.onComplete(context);
        BroadcastSender.makeCrowdTableBroadcast(context);
    }
}
