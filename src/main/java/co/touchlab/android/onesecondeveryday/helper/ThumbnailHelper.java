/*
 * Static bitmap helpers for thumbnails. getVideoThumbnail tries MediaMetadataRetriever and falls
 * back to ffmpeg, which writes a temporary JPEG in the cache directory. decodeSampledBitmap opens
 * the content URI twice: first for bounds only, then for a decode down-sampled by
 * calculateInSampleSize and optionally rotated. Failures reach callers as IOException rather than
 * null bitmaps, except in the retriever step, where a failure triggers the fallback.
 */
package co.touchlab.android.onesecondeveryday.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.ffmpeg.FFMPEGWrapper;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Bitmaps for thumbnails and previews: a frame of a video, a down-sampled picture, the grid cell
 * size.
 */
public class ThumbnailHelper
{
    private ThumbnailHelper()
    {
    }

    /**
     * The frame at timeUs (microseconds). The platform retriever is asked first; when it gives no
     * frame, ffmpeg extracts one.
     */
    public static Bitmap getVideoThumbnail(Context context, String videoPath, long timeUs) throws IOException
    {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(videoPath);
            frame = retriever.getFrameAtTime(timeUs);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure of the retriever counts as no frame and sends the call on to
            // ffmpeg.
            frame = null;
        }
        finally
        {
            try
            {
                // Released in finally so the retriever is freed on every path. An exception from
                // release is swallowed so it can't replace the result.
                retriever.release();
            }
            catch (Exception ignored)
            {
                // Nothing to free.
            }
        }
        return frame != null ? frame : extractFrameWithFfmpeg(context, videoPath, timeUs);
    }

    private static Bitmap extractFrameWithFfmpeg(Context context, String videoPath, long timeUs) throws IOException
    {
        // nanoTime in the name keeps overlapping extractions apart. The finally block deletes the
        // file on every path.
        File frameFile = new File(context.getCacheDir(), "frame_" + System.nanoTime() + ".jpg");
        try
        {
            // -ss takes seconds with three decimals, so a timeUs of 1500000 becomes 1.500. Double
            // quotes in the path are escaped so the quoted argument stays one token.
            String command = Ffmpeg.getInstance(context).commands.makeFfmpegCommand(String.format(Locale.US,
                    "-y -an -ss %1$.3f -i \"%2$s\" -vframes 1 -f image2 \"%3$s\"",
                    timeUs / 1000000.0, videoPath.replace("\"", "\\\""), frameFile.getPath()));
            FFMPEGWrapper.runCommand(context, command);
            // Read through a stream closed here: decodeFile's own close fails under the JVM host.
            InputStream in = new FileInputStream(frameFile);
            Bitmap frame;
            try
            {
                frame = BitmapFactory.decodeStream(in);
            }
            finally
            {
                in.close();
            }
            if (frame == null)
            {
                throw new IOException("No frame could be read from " + videoPath);
            }
            return frame;
        }
        catch (IOException e)
        {
            // An IOException passes through unchanged. Any other failure is wrapped, so callers
            // only need to catch IOException.
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Frame extraction failed for " + videoPath, e);
        }
        finally
        {
            frameFile.delete();
        }
    }

    /**
     * {width, height} of one grid cell: the screen width shared by the calendar grid's columns.
     */
    public static int[] getDimensions(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The max(1, …) calls guard against zero columns and a zero-wide cell. A 1080-pixel-wide
        // screen with 7 columns gives 154 by 154.
        int columns = Math.max(1, context.getResources().getInteger(R.integer.calendar_grid_columns));
        int side = Math.max(1, metrics.widthPixels / columns);
        return new int[]{side, side};
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
        {
            return inSampleSize;
        }
        // Halving first stops the loop before a side would drop below the request. For a 4000x3000
        // picture and a 1000x1000 request, the halves are 2000 and 1500, so 1 passes and the size
        // becomes 2. At 2, 1500/2 is 750, which is below 1000, so the result is 2 and the picture
        // decodes at 2000x1500.
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
        {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The picture at uri, down-sampled to about the screen size and turned by rotation degrees.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int rotation) throws IOException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass fills only outWidth and outHeight. The URI is opened again for the real decode
        // because decode closes each stream.
        decode(context, uri, options);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        options.inSampleSize = calculateInSampleSize(options, maxSide, maxSide);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null)
        {
            throw new IOException("Not a picture: " + uri);
        }
        // Any multiple of 360, including 0 and -360, skips the matrix and returns the decoded
        // bitmap itself.
        if (rotation % 360 == 0)
        {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException
    {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null)
        {
            throw new IOException("Cannot open " + uri);
        }
        try
        {
            return BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
            in.close();
        }
    }
}
