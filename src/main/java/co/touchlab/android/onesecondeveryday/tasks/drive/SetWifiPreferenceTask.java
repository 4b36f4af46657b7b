/*
 * Reads the current Drive file upload preferences, changes only the network type preference, and
 * writes the same preferences object back, blocking on each call.
 */
package co.touchlab.android.onesecondeveryday.tasks.drive;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DrivePreferencesApi;
import com.google.android.gms.drive.FileUploadPreferences;

/**
 * Sets the Drive file upload network type preference.
 */
public class SetWifiPreferenceTask extends AbstractDriveTask
{

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient googleApiClient) throws Throwable
    {
        // await blocks the calling thread until the read completes, so this method cannot return
        // before Drive answers.
        DrivePreferencesApi.FileUploadPreferencesResult
                result = Drive.DrivePreferencesApi.getFileUploadPreferences(googleApiClient).await();
        // Editing the fetched object keeps every other upload preference at its current value when
        // it is written back.
        FileUploadPreferences prefs = result.getFileUploadPreferences();
        prefs.setNetworkTypePreference(2);
        Drive.DrivePreferencesApi.setFileUploadPreferences(googleApiClient, prefs).await();
    }

    @Override
    protected boolean handleError(Context context, Throwable e)
    {
        return false;
    }


}
