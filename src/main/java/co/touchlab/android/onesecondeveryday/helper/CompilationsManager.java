/*
 * Publishes a finished compilation video by copying it into a 1SE folder under the shared Movies
 * directory and registering it in the MediaStore video table. The row carries the title, timeline
 * name, duration and fixed artist and tag values. saveCompilation runs the steps in order: ensure
 * the folder, build the target name, drop any existing MediaStore row for that path, copy, delete
 * the source, insert a new row, and wrap the new row's id and URI in a Compilation. buildTitle
 * formats a day range for use as a compilation title.
 */
package co.touchlab.android.onesecondeveryday.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class CompilationsManager {

/*
    artist = 1SE
    category = timeline title
    tags = compilation
 */

    public static final String COMPILATION = "compilation";
    public static final String ARTIST = "1SE";
    public static final String OSE_FOLDER = "1SE";
    public static final String[] PROJECTION_VIDEO =
            new String[]{MediaStore.MediaColumns._ID};
    public static final String MIME_TYPE = "video/mp4";
    /**
     * Matches rows whose DATA column equals the single bound value, the absolute file path.
     */
    private static final String SELECTION_VIDEO =
            String.format(
                    Locale.US,
                    "%1$s = ?",
                    MediaStore.MediaColumns.DATA,
                    MediaStore.Video.VideoColumns.ARTIST
            );

    /**
     * mkdirs also returns false when the folder already exists, so success is judged by exists()
     * afterwards. Throws when external storage is unavailable or the folder can't be made.
     */
    public static File getCompilationsDirectory() throws IOException {
        if (!FileUtils.checkExternalStorage()) {
            throw new IOException("External Storage is unavailable");
        }
        File root = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                OSE_FOLDER
        );
        root.mkdirs();
        if (!root.exists()) {
            throw new IOException("Couldn't create compilations directory");
        }
        return root;
    }

    /**
     * duration is in seconds, and insertContent stores it in milliseconds. The source video is
     * deleted only after the copy returns without an exception. The Compilation's id is the
     * numeric last segment of the inserted row's URI, so a URI ending in /42 gives 42.
     */
    public static Compilation saveCompilation(
            File videoFile, Context context,
            Timeline timeline, String title, int duration) throws IOException {
        TouchlabLog.d(CompilationsManager.class, "Building and saving compilation");
        File root = getCompilationsDirectory();
        root.mkdirs();
        File compFile = new File(root, createCompilationFileName(timeline, title));
        TouchlabLog.d(CompilationsManager.class, "Copying: "
                + videoFile.getAbsolutePath()
                + " -> "
                + compFile.getAbsolutePath());
        // Removes the old MediaStore row for this path first so the insert below doesn't sit
        // beside an older entry for the same file.
        checkAndDeleteContent(context, compFile);
        FileUtils.copy(videoFile, compFile);
        TouchlabLog.d(CompilationsManager.class, "Copied: " + compFile.length());
        videoFile.delete();
        TouchlabLog.d(CompilationsManager.class, "Inserting metadata content");
        final Uri uri = insertContent(context, compFile, timeline.getTitle(), title, duration);
        TouchlabLog.d(CompilationsManager.class, "uri: " + (uri == null ? "[null]" : uri));
        TouchlabLog.d(CompilationsManager.class, "timeline: " + timeline);
        TouchlabLog.d(CompilationsManager.class, "compFile: " + compFile);
        return new Compilation(
                Integer.valueOf(uri.getLastPathSegment()),
                timeline.getTitle(),
                compFile.getAbsolutePath(),
                compFile.getName(),
                title,
                duration,
                uri
        );
    }

    /**
     * Slashes in the timeline title become underscores so the name can't point into a subfolder,
     * while the title part is used unchanged: timeline "Summer/Fall" with title "Best" gives
     * "Summer_Fall_Best.mp4".
     */
    public static String createCompilationFileName(Timeline timeline, String title) {
        return timeline.getTitle().replace("/", "_")
                + "_" + title + ".mp4";
    }

    private static synchronized String getDateString(int daysSinceEpoch) {
        return DayHelper.getPrettyDateString(DayHelper.fromInt(daysSinceEpoch));
    }

    /**
     * Both arguments are day counts since the epoch, converted by DayHelper and joined as "start -
     * end".
     */
    public static String buildTitle(int startDay, int endDay) {
        return getDateString(startDay) + " - " + getDateString(endDay);
    }

    /**
     * Timestamps follow MediaStore units: DATE_TAKEN in milliseconds, DATE_ADDED and DATE_MODIFIED
     * in seconds. Returns the URI the resolver gives for the new row.
     */
    private static Uri insertContent(Context context, File file, String albumName,
                                     String title, int duration) {
        final long nowInMs = System.currentTimeMillis();
        final long nowInSec = nowInMs / 1000;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE);
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, nowInMs);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, nowInSec);
        values.put(MediaStore.MediaColumns.DATE_ADDED, nowInSec);
        // The long literal makes the multiplication 64-bit so large second counts can't overflow
        // int; 90 seconds becomes 90000.
        values.put(MediaStore.Video.VideoColumns.DURATION, duration * 1000L);
        final String absPath = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, absPath);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Video.VideoColumns.ARTIST, ARTIST);
        values.put(MediaStore.Video.VideoColumns.TAGS, COMPILATION);
        values.put(MediaStore.Video.VideoColumns.CATEGORY, albumName);
        final ContentResolver resolver = context.getContentResolver();
        return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Only the first matching row is deleted, since the cursor is advanced once; no match or a
     * null cursor leaves MediaStore untouched.
     */
    private static void checkAndDeleteContent(Context context, File file) {
        final String absPath = file.getAbsolutePath();
        final ContentResolver resolver = context.getContentResolver();
        Cursor mVideoCursor =
                resolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        PROJECTION_VIDEO,
                        SELECTION_VIDEO,
                        new String[] {absPath},
                        null
                );
        if (mVideoCursor != null && mVideoCursor.moveToNext()) {
            final Uri uri = Uri.withAppendedPath(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(
                                    mVideoCursor.getInt(
                                            mVideoCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                                    )
                            )
                      );
            resolver.delete(uri, null, null);
        }
        if (mVideoCursor != null) {
            mVideoCursor.close();
        }
    }
}
