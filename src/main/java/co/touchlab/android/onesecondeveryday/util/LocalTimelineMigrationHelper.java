/*
 * Reads timelines from an older local SQLite table named "timeline" and locates their files in
 * internal storage. Each row becomes a Calendar Timeline that holds only its name, as the title,
 * and its lastUsed value. File locations are then derived from an MD5 digest of the timeline's
 * display title, under files/timelines, with clips and thumbnails subfolders.
 */
package co.touchlab.android.onesecondeveryday.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalTimelineMigrationHelper
{

    public static final String            _ID                                            =
            "_id";
    public static final String            TABLE_NAME                                     =
            "timeline";
    public static final String            NOW                                            =
            "0";
    public static final String            LAST_USED_COLUMN_NAME                          =
            "lastUsed";
    public static final String            NAME_COLUMN_NAME                               =
            "name";

    /**
     * Gives "t_" followed by 32 lowercase hex characters, so the same title always maps to the
     * same directory and any title yields a name of fixed length.
     */
    public static String makeNameDigest(String name)
    {
        return "t_" + MD5.encode(name);
    }

    public static List<Timeline> getOldLocalTimelines(Context context)
    {
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance(context).getReadableDatabase();
        // The transaction is ended in finally without being marked successful; only reads happen
        // inside it, so nothing is lost.
        sqLiteDatabase.beginTransaction();

        Cursor cursor = null;

        List<Timeline> timelines = new ArrayList<Timeline>();
        try
        {

            cursor = sqLiteDatabase.query(TABLE_NAME, null, null, null,
                    null, null, null);

            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and an empty list is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                String name = cursor.getString(cursor.getColumnIndex(NAME_COLUMN_NAME));
                long lastAccessed = cursor.getLong(cursor.getColumnIndex(LAST_USED_COLUMN_NAME));
                // Only lastAccessed and the Calendar type come through the constructor; the name
                // column is applied afterwards as the title.
                Timeline timeline = new Timeline((String) null, null, lastAccessed, Timeline.Type.Calendar);
                timeline.setTitle(name);
                timelines.add(timeline);
            }
        }
        catch (SQLiteException e)
        {
            // A missing table or column raises SQLiteException here; the list gathered so far,
            // usually empty, is still returned.
            TouchlabLog.e(LocalTimelineMigrationHelper.class, "Error finding old local timelines, probably don't exist");
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            sqLiteDatabase.endTransaction();
        }

        return timelines;
    }

    /**
     * Builds <timeline dir>/thumbnails/<clipName>.jpg and throws RuntimeException rather than
     * returning a missing file.
     */
    public static File getThumbnailForClip(Context context, Timeline timeline, String clipName)
    {
        File         file = new File(getThumbsPath(context, timeline) + "/" + clipName + ".jpg");
        if(!file.exists()){
            throw new RuntimeException("Couldn't find thumb file: "+file.getAbsolutePath());
        }

        return file;
    }

    public static String getClipsPath(Context context, Timeline timeline){
        return getTimelinePath(context, timeline) + "/clips";
    }

    public static String getThumbsPath(Context context, Timeline timeline){
        return getTimelinePath(context, timeline) + "/thumbnails";
    }

    /**
     * The directory depends on getDisplayTitle, so a timeline whose display title differs from the
     * stored name resolves to another folder.
     */
    public static String getTimelinePath(Context context, Timeline timeline){
        return context.getFilesDir().getPath() + "/timelines/" + LocalTimelineMigrationHelper.makeNameDigest(timeline.getDisplayTitle());
    }

}
