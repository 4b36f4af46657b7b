/*
 * Extracts still images from one video in the background, one per entry in the timestamp list.
 * run() first asks Ffmpeg for the video's properties so each command can account for the clip's
 * rotation. It then builds and runs one shell command per timestamp, in list order. It stops at
 * the first failure.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg.immediate;

import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.log.Debug;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Used for getting Timetrack thumbnails in the background.
 */
public class TimetrackThumbnails implements Runnable
{

    private final Ffmpeg ffmpeg;
    private final String inputVideoPath;
    private final List<String> timestamps;
    private final String outputImageDir;

    public TimetrackThumbnails(Ffmpeg ffmpeg, String inputVideoPath, List<String> timestamps, String outputImageDir)
    {
        this.ffmpeg = ffmpeg;
        this.inputVideoPath = inputVideoPath;
        this.timestamps = timestamps;
        this.outputImageDir = outputImageDir;
    }

    @Override
    public void run()
    {
        long start = System.currentTimeMillis();
        VideoProperties videoProperties;
        try {
            // A failure here is rethrown as a RuntimeException before any thumbnail is written, so
            // the whole run ends.
            videoProperties = ffmpeg.inspectVideo(inputVideoPath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        for (int i = 0; i < timestamps.size(); i++)
        {
            // Locale.US keeps the index digits ASCII. Index i ties each file to its timestamp, so
            // the third timestamp writes outputImageDir/img-2.bmp.
            String outputImagePath = String.format(Locale.US, "%1$s/img-%2$d.bmp", outputImageDir, i);
            String command = ffmpeg.commands.videoToThumbnails(inputVideoPath, timestamps.get(i), outputImagePath,
                    videoProperties.rotation);

            Debug.i("thumbnail", System.currentTimeMillis() - start);
            try
            {
                // Each extraction may take up to 120000 ms, which is two minutes.
                ffmpeg.shellExecute(command, 120000, true);
            }
            // On failure drop the partial thumbnail and stop
            catch (Exception e)
            {
                // Only the thumbnail for the failing timestamp is removed. Images already written
                // for earlier timestamps stay, and later timestamps are never attempted.
                File tmpThumbnail = new File(outputImagePath);
                if (tmpThumbnail.exists())
                    tmpThumbnail.delete();
                break;
            }

        }

        Debug.i("createVideoThumbnail took " + (System.currentTimeMillis() - start) + "ms");
    }
}
