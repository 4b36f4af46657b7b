package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.tasks.drive.SetWifiPreferenceTask;

import com.google.android.gms.common.api.GoogleApiClient;

public class UpdateDriveWifiSettingTask extends SetWifiPreferenceTask
{
    @Override
    protected void runDriveOperation(Context context, GoogleApiClient googleApiClient) throws Throwable
    {
        // Delegates to the inherited wifi preference write; this class adds no Drive logic of its own.
        super.runDriveOperation(context, googleApiClient);
    }

    @Override
    protected boolean handleError(Context context, Throwable e)
    {
        //No new problems created here.
        return false;
    }
}
