package co.touchlab.android.onesecondeveryday;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;

/**
 * A utility class to help migrate data over when the app version code changes
 */
public class DataMigrator {


    public static void migrate(final Context context, int versionCode) {
        int lastAppVersion = AppPreferences.getInstance(context).getLastAppVersion();
        //Native processing is turned off for installs coming from versions older than this one
        if (lastAppVersion < 206030) {
            AppPreferences.getInstance(context).setNativeProcessing(false);
        }
        // This is written after the check, so the check always sees the version from the previous
        // run.
        AppPreferences.getInstance(context).setLastAppVersion(versionCode);
    }
}
