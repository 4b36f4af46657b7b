package co.touchlab.android.onesecondeveryday.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * File helpers: temporary build files (named "tempbuild_...", which CleanTempDataTask removes),
 * copying, and turning a picked Uri into a file path.
 */
public class FileUtils {
    private FileUtils() {
    }

    public static File tempBuildDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * A new name on every call, e.g. "tempbuild_1400000000000_3.mp4" for ".mp4".
     */
    public static synchronized String generateTempBuildName(String extension) {
        return "tempbuild_" + System.currentTimeMillis() + "_" + (sCounter++) + extension;
    }

    private static int sCounter;

    public static void copy(File src, File dst) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(src, dst);
    }

    /**
     * The file behind a file:// Uri or a media content:// Uri, or null when it has none.
     */
    public static String getAbsolutePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        }
        catch (IllegalArgumentException | SecurityException e) {
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean checkExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
