/*
 * Stores string key/value pairs in file names rather than file contents. Each pair becomes an
 * empty marker file in a local directory, or a file with the same title in a Google Drive folder,
 * named PROPERTY_PREFIX, KEY_PREFIX, key, VALUE_PREFIX and value joined in that order. Readers
 * find a marker whose name contains those parts and strip them to get the value back. Writers
 * delete the existing marker before creating a new one, so a key normally has only one. Every
 * Drive method blocks on await() for each call it makes.
 */
package co.touchlab.android.onesecondeveryday.storage;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.IOException;

public class FileCustomPropertiesManager
{
    private static final String PROPERTY_PREFIX = ".metaproperty.";
    private static final String KEY_PREFIX = "CPKEY.";
    private static final String VALUE_PREFIX = ".CPVALUE.";

    public static void setProperty(File file, String key, String value)
    {
        // Removes the first marker already stored for this key, so the directory does not end up
        // holding two values for it.
        deleteProperty(file, key);

        if(file.isDirectory())
        {
            // For key "sync" and value "1", the marker in the directory is named
            // ".metaproperty.CPKEY.sync.CPVALUE.1". If the argument is not a directory, no marker
            // is created.
            File propFile = new File(file.getAbsolutePath() + File.separator + PROPERTY_PREFIX + KEY_PREFIX + key + VALUE_PREFIX + value);
            if (propFile.exists())
            {
                propFile.delete();
            }
            try
            {
                propFile.createNewFile();
            }
            catch (IOException e)
            {
                // A failed create is only printed, so the caller gets no signal and the property
                // stays unset.
                e.printStackTrace();
            }
        }
    }

    public static String getProperty(File file, String key)
    {
        String result = null;
        File[] files;
        if ((file != null) && (file.isDirectory()) && (((files = file.listFiles()) != null)))
        {
            for (File prop : files)
            {
                String propName = prop.getName();
                // A name matches when it contains the three fixed markers and the key anywhere in
                // it. The first match in listFiles order wins.
                if (propName.contains(PROPERTY_PREFIX) && propName.contains(key) && propName.contains(KEY_PREFIX) && propName.contains(VALUE_PREFIX))
                {
                    // Strips the fixed parts and the key in this order.
                    // ".metaproperty.CPKEY.sync.CPVALUE.1" becomes "CPKEY.sync.CPVALUE.1", then
                    // "CPKEY..CPVALUE.1", then ".CPVALUE.1", and finally "1".
                    return propName
                            .replace(PROPERTY_PREFIX, "")
                            .replace(key, "")
                            .replace(KEY_PREFIX, "")
                            .replace(VALUE_PREFIX, "");
                }
            }
        }
        // Returns null when the argument is null, is not a directory, cannot be listed, or holds
        // no matching marker.
        return result;
    }

    public static void deleteProperty(File file, String key)
    {
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            for(File prop : files)
            {
                String propName = prop.getName();
                if(propName.contains(PROPERTY_PREFIX) && propName.contains(key) && propName.contains(KEY_PREFIX) && propName.contains(VALUE_PREFIX))
                {
                    prop.delete();
                    // Stops at the first match, so each call removes at most one marker.
                    break;
                }
            }
        }
    }

    public static void updateProperty(File file, String key, String value)
    {
        deleteProperty(file, key);
        setProperty(file, key, value);
    }

    public static String getDriveProperty(GoogleApiClient googleApiClient, DriveFolder driveFolder, String key)
    {
        // Unlike the local search, the Drive query needs prefixes, key and value prefix to appear
        // as one unbroken run in the title.
        String filter = PROPERTY_PREFIX + KEY_PREFIX + key + VALUE_PREFIX;
        Query query = new Query.Builder().addFilter(Filters.contains(SearchableField.TITLE, filter)).build();
        DriveApi.MetadataBufferResult metadataBufferResult = null;
        MetadataBuffer metadataBuffer = null;

        try
        {
            metadataBufferResult = driveFolder.queryChildren(googleApiClient, query).await();
            metadataBuffer = metadataBufferResult.getMetadataBuffer();
            // Several matches only draw a warning; the first result of the query is used.
            if (metadataBuffer.getCount() > 1)
                Log.w(FileCustomPropertiesManager.class.getCanonicalName(), "more than one file with requested key in Google Drive");
            for (Metadata file : metadataBuffer)
            {
                // Uses the same stripping as getProperty. Returning from inside the loop still
                // runs the finally block that releases the buffer.
                return file.getTitle()
                        .replace(PROPERTY_PREFIX, "")
                        .replace(key, "")
                        .replace(KEY_PREFIX, "")
                        .replace(VALUE_PREFIX, "");
            }
        }
        finally
        {
            if(metadataBuffer != null)
                metadataBuffer.release();
        }
        return null;
    }

    public static void setDriveProperty(GoogleApiClient googleApiClient, DriveFolder driveFolder, String key, String value)
    {
        deleteDriveKey(googleApiClient, driveFolder, key);
        MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                .setTitle(PROPERTY_PREFIX + KEY_PREFIX + key + VALUE_PREFIX + value)
                .build();
        // Creates a file that has only a title and no contents, and waits for Drive to answer.
        DriveFolder.DriveFileResult driveFileResult = driveFolder.createFile(googleApiClient, metadataChangeSet, null).await();
    }

    public static void deleteDriveKey(GoogleApiClient googleApiClient, DriveFolder driveFolder, String key)
    {
        String filter = PROPERTY_PREFIX + KEY_PREFIX + key + VALUE_PREFIX;
        Query query = new Query.Builder().addFilter(Filters.contains(SearchableField.TITLE, filter)).build();
        DriveApi.MetadataBufferResult metadataBufferResult = null;
        MetadataBuffer metadataBuffer = null;

        try
        {
            metadataBufferResult = driveFolder.queryChildren(googleApiClient, query).await();
            metadataBuffer = metadataBufferResult.getMetadataBuffer();
            for (Metadata file : metadataBuffer)
            {
                // Each delete is awaited before the next starts, so every match is gone when the
                // method returns.
                file.getDriveId().asDriveFile().delete(googleApiClient).await();
            }
        }
        finally
        {
            if(metadataBuffer != null)
                metadataBuffer.release();
        }
    }
}
