/*
 * Copies a raw resource or an asset into a file on disk. Each public method opens the input, hands
 * it to copyAlways and closes it quietly afterwards. copyAlways writes to a temporary sibling file
 * and renames it to the target only after the write and close have finished.
 */
package co.touchlab.android.onesecondeveryday.helper;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCopy {
    private FileCopy() {
    }

    public static void copyFromRaw(Context context, int rawId, File targetFile) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(rawId);
            copyAlways(inputStream, targetFile);
            TouchlabLog.i(FileCopy.class, "Raw " + rawId + " copied to " + targetFile.getAbsolutePath());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(inputStream);
        }
    }

    public static void copyFromAssets(Context context, String assetFileName, File targetFile) throws IOException {
        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open(assetFileName);
            copyAlways(inputStream, targetFile);
            TouchlabLog.i(FileCopy.class, assetFileName + " copied to " + targetFile.getAbsolutePath());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * The temporary name is the target name plus a millisecond timestamp, in the same folder as
     * the target. On a failed copy the temp file is closed and deleted and the exception
     * propagates; a failed rename throws IOException.
     */
    private static void copyAlways(InputStream inputStream, File targetFile) throws IOException {
        File target = targetFile;
        File out = new File(target.getParentFile(), target.getName() + "." + System.currentTimeMillis());

        // Opened outside the try, so a failure to create the file throws before there is anything
        // to clean up.
        FileOutputStream fos = new FileOutputStream(out);

        boolean copied = false;
        try {
            IOUtils.copy(inputStream, fos);

            fos.flush();
            fos.close();
            copied = true;
        } finally {
            if (!copied) {
                org.apache.commons.io.IOUtils.closeQuietly(fos);
                out.delete();
            }
        }

        boolean b = out.renameTo(target);
        if (!b) {
            throw new IOException("Couldn't copy file");
        }
        TouchlabLog.i(FileCopy.class, "Copied to: " + target.getPath());
    }
}
