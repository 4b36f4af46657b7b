/*
 * Extracts still images from one video at a list of timestamps on a background worker thread.
 * Callers use the static videoToThumbnail helper, which packs the video path, timestamp list and
 * output folder into an intent. onHandleIntent dispatches on the action to createTimelineThumbs.
 * That method reads the video's rotation and size once through Ffmpeg, then runs one shell command
 * per timestamp, and stops at the first command that throws.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.helper.ShellProcess;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FfmpegThumbnailService extends IntentService
{
    /**
     * Intent action that onHandleIntent compares against; intents carrying any other action do
     * nothing.
     */
    public static final String CREATE_VIDEO_TIMELINE_THUMBNAILS = "CREATE_VIDEO_TIMELINE_THUMBNAILS";

    public FfmpegThumbnailService()
    {
        super("FfmpegThumbnails");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        if(action.equals(CREATE_VIDEO_TIMELINE_THUMBNAILS))
        {
            createTimelineThumbs(intent);
        }
    }

    private void createTimelineThumbs(Intent intent)
    {
        Ffmpeg ffmpeg = Ffmpeg.getInstance(this);
        String inputVideoPath = intent.getStringExtra("VIDEO_ABS_PATH");
        ArrayList<String> timestamps = intent.getStringArrayListExtra("TIMESTAMP");
        String outputImageDir = intent.getStringExtra("OUTPUT_DIR");
        long start = System.currentTimeMillis();

        VideoProperties vProps;
        try
        {
            // Inspection runs once, before the loop, and its rotation, width and height are reused
            // for every timestamp; if it throws, no images are written at all.
            vProps = ffmpeg.inspectVideo(this, inputVideoPath);
        } catch (Exception e)
        {
            TouchlabLog.e(FfmpegThumbnailService.class, "Can't parse video for thumbs", e);
            TouchlabLog.w(FfmpegThumbnailService.class, "Return in failure...");
            return;
        }
        for (int i = 0; i < timestamps.size(); i++)
        {
            // Images are named by list index, not by timestamp: the third timestamp (i = 2) is
            // written to outputImageDir/img-2.bmp.
            String outputImagePath = String.format(Locale.US, "%1$s/img-%2$d.bmp", outputImageDir, i);
            String command = ffmpeg.commands.videoToThumbnails(inputVideoPath, timestamps.get(i), outputImagePath, vProps.rotation,
                    vProps.width, vProps.height);
            Debug.i("thumbnail", (System.currentTimeMillis() - start));
            // Execute command.
            int timeout = 120000;
            try
            {
                // Each command gets a 120000 ms timeout argument, so one slow extraction does not
                // hold the worker indefinitely.
                ShellProcess.shellExecute(this, command, timeout, true);
            } catch (Exception e)
            {
                // On failure the possibly partial image for this index is deleted and the loop
                // ends, so earlier images remain while later timestamps get none.
                File file = new File(outputImagePath);
                if (file.exists()) file.delete();
                break;
            }
        }
        Debug.i("createVideoThumbnail took " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * The timestamps list is cast to ArrayList, so callers must pass an ArrayList or the cast
     * throws ClassCastException; the extra keys must match those read in createTimelineThumbs.
     */
    public static void videoToThumbnail(Context context, String absInputVideoPath, List<String> timestamps, String absOutputImageFolderPath)
    {
        Intent i = new Intent(context, FfmpegThumbnailService.class)
                .setAction(CREATE_VIDEO_TIMELINE_THUMBNAILS)
                .putExtra("VIDEO_ABS_PATH", absInputVideoPath)
                .putStringArrayListExtra("TIMESTAMP", (ArrayList<String>) timestamps)
                .putExtra("OUTPUT_DIR", absOutputImageFolderPath);
        context.startService(i);
    }
}
