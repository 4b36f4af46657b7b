/*
 * Builds the search strings passed as the q parameter of Drive file list requests, using Drive's
 * query syntax of quoted ids with "in parents", MIME type matches and modified-date comparisons.
 */
package co.touchlab.android.onesecondeveryday.drive;

import android.util.Log;

import com.google.api.client.util.DateTime;

import java.util.Locale;

public class DriveQueryBuilder
{
    private DriveQueryBuilder(){}

    protected static final String NOT_TRASHED = "trashed=false";
    protected static final String IS_DIR =
        String.format(Locale.US, "mimeType='%1$s'", DriveManager.GOOGLE_APPS_DIR_MIMETYPE);

    /**
     * Example: id abc gives 'abc' in parents, which matches direct children only, not deeper
     * descendants.
     */
    public static String getAllFilesInDir(String dirId)
    {
        return String.format(Locale.US, "'%1$s' in parents", dirId);
    }

    /**
     * Query for all files in the appdata folder.
     */
    public static String getAllFilesFromAppData()
    {
        // "appdata" is Drive's alias for the app's hidden folder.
        String queryString = String.format(Locale.US, "'appdata' in parents");
        Log.d("QUERY", queryString);
        return queryString;

    }

    /**
     * DateTime writes the epoch-millisecond time as an RFC 3339 timestamp; the comparison is
     * strict, so a file modified exactly at that instant is excluded.
     */
    public static String getModifiedAfterInDir(String id, long modificationTime)
    {

        return String.format(Locale.US, "'%1$s' in parents and modifiedDate > '%2$s'",
                                                            id, new DateTime(modificationTime));
    }
}
