// Stand-in for Google Play services' DrivePreferencesApi: a small working replacement written from its callers.
// Keeps the upload preferences in memory for this process.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DrivePreferencesApi
{
    public static class FileUploadPreferencesResult implements Result
    {
        private final FileUploadPreferences preferences;

        FileUploadPreferencesResult(FileUploadPreferences preferences)
        {
            this.preferences = preferences;
        }

        @Override
        public Status getStatus()
        {
            return Status.RESULT_SUCCESS;
        }

        public FileUploadPreferences getFileUploadPreferences()
        {
            return preferences;
        }
    }

    private int networkType = new FileUploadPreferences().getNetworkTypePreference();

    DrivePreferencesApi()
    {
    }

    public synchronized PendingResult<FileUploadPreferencesResult> getFileUploadPreferences(GoogleApiClient client)
    {
        FileUploadPreferences preferences = new FileUploadPreferences();
        preferences.setNetworkTypePreference(networkType);
        return new PendingResult<FileUploadPreferencesResult>(new FileUploadPreferencesResult(preferences));
    }

    public synchronized PendingResult<Status> setFileUploadPreferences(GoogleApiClient client, FileUploadPreferences preferences)
    {
        // The client argument is ignored, so one value serves every account, while Play services
        // keeps this preference for each signed-in user.
        networkType = preferences.getNetworkTypePreference();
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
