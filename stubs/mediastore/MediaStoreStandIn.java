/*
 * Each call maps the uri to the video or images table through table(), narrows it to one row
 * through where() when a fourth path segment holds the id, and after each write notifies observers
 * of the table uri; onCreate must run before any call, since it builds both tables.
 */
package mediastore;

/*
 * Stand-in for Android's media store provider (authority "media"), which Robolectric does not have:
 * a plain working replacement written from the app's callers. It keeps the rows of
 * content://media/external/video/media and .../images/media in an in-memory SQLite database,
 * opens a row's file (its _data column), makes a row's thumbnail (a JPEG of the first frame, made
 * with the host's /usr/bin/ffmpeg), and, like the real media store, deletes a row's file with the
 * row. Other media tables answer no rows.
 */

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider
{
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, mime_type TEXT,"
            + " datetaken INTEGER, date_modified INTEGER, date_added INTEGER, duration INTEGER, _data TEXT,"
            + " _size INTEGER, artist TEXT, tags TEXT, category TEXT, orientation INTEGER)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate()
    {
        // SQLiteDatabase.create(null) keeps the rows in memory only, so they are lost with the
        // provider, unlike the real media store, whose rows persist across restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        db.execSQL("CREATE TABLE images " + COLUMNS);
        return true;
    }

    /** "video" or "images" for content://media/<volume>/<video|images>/media[/id], else null. */
    private static String table(Uri uri)
    {
        List<String> path = uri.getPathSegments();
        if (path.size() >= 3 && "media".equals(path.get(2)) && ("video".equals(path.get(1)) || "images".equals(path.get(1))))
        {
            return path.get(1);
        }
        return null;
    }

    /** The caller's selection, narrowed to the row when the uri names one. */
    private static String where(Uri uri, String selection)
    {
        if (uri.getPathSegments().size() < 4)
        {
            return selection;
        }
        String row = "_id = " + ContentUris.parseId(uri);
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    private static Uri tableUri(Uri uri)
    {
        List<String> path = uri.getPathSegments();
        return uri.buildUpon().path(path.get(0) + "/" + path.get(1) + "/" + path.get(2)).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String table = table(uri);
        if (table == null)
        {
            return null;
        }
        Cursor cursor = db.query(table, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        String table = table(uri);
        if (table == null)
        {
            return null;
        }
        long id = db.insert(table, null, values);
        if (id < 0)
        {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        String table = table(uri);
        if (table == null)
        {
            return 0;
        }
        String where = where(uri, selection);
        Cursor files = db.query(table, new String[]{"_data"}, where, selectionArgs, null, null, null);
        while (files.moveToNext())
        {
            if (files.getString(0) != null)
            {
                new File(files.getString(0)).delete();
            }
        }
        files.close();
        int count = db.delete(table, where, selectionArgs);
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        String table = table(uri);
        if (table == null)
        {
            return 0;
        }
        int count = db.update(table, values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        String table = table(uri);
        if (table == null || uri.getPathSegments().size() < 4)
        {
            return table == null ? null : ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + table;
        }
        Cursor row = db.query(table, new String[]{"mime_type"}, where(uri, null), null, null, null, null);
        String type = row.moveToFirst() ? row.getString(0) : null;
        row.close();
        return type;
    }

    private File file(Uri uri) throws FileNotFoundException
    {
        String table = table(uri);
        if (table == null || uri.getPathSegments().size() < 4)
        {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor row = db.query(table, new String[]{"_data"}, where(uri, null), null, null, null, null);
        String path = row.moveToFirst() ? row.getString(0) : null;
        row.close();
        if (path == null || !new File(path).exists())
        {
            throw new FileNotFoundException(uri.toString());
        }
        return new File(path);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** A request for an image of a video (ContentResolver.loadThumbnail) gets its first frame. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException
    {
        if (!"video".equals(table(uri)) || !mimeTypeFilter.startsWith("image/"))
        {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        File video = file(uri);
        Point size = opts == null ? null : (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE);
        int width = size == null ? 512 : size.x;
        File thumb = new File(getContext().getCacheDir(), "media-thumb-" + ContentUris.parseId(uri) + "-" + width + ".jpg");
        try
        {
            Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-i", video.getPath(),
                    "-frames:v", "1", "-vf", "scale=" + width + ":-2", thumb.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
            ffmpeg.waitFor();
        }
        catch (Exception e)
        {
            throw new FileNotFoundException(e.toString());
        }
        if (!thumb.exists())
        {
            throw new FileNotFoundException("no frame in " + video);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}
