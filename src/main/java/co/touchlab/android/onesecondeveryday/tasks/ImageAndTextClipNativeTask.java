/*
 * ClipMaker that builds a clip from one image on the device. Imager renders the text over the
 * image into a temporary JPEG at the preferred video size, VideoEncoder encodes that still as
 * repeated frames into a raw .avc file, and CompileVideos.makeMp4 wraps the result into an .mp4
 * that is renamed onto the requested clip file. doFSStuff does nothing here, and the class targets
 * API level 18 (JELLY_BEAN_MR2).
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.ffmpeg.Imager;
import co.touchlab.android.onesecondeveryday.tasks.compile.CompileVideos;
import co.touchlab.android.onesecondeveryday.util.FileUtils;
import co.touchlab.android.onesecondeveryday.video.VideoEncoder;

import java.io.File;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ImageAndTextClipNativeTask implements AbstractClipMakerTask.ClipMaker
{
    private String text;
    private String imageAbsPath;
    private int rotation;

    public ImageAndTextClipNativeTask(String text, String imageAbsPath, int rotation)
    {
        this.text = text;
        this.imageAbsPath = imageAbsPath;
        this.rotation = rotation;
    }

    @Override
    public void doFSStuff(File folder) throws Exception {

    }

    @Override
    public void cutVideo(Context context, File clipFile) throws Exception {
        // One timestamp names both intermediate files, so the .avc and .mp4 of a run pair up as
        // clip_<t>.avc and clip_<t>.mp4 in the app's private files directory.
        long t = System.currentTimeMillis();

        AppPreferences prefs = AppPreferences.getInstance(context);
        int width = prefs.getVideoWidth();
        int height = prefs.getVideoHeight();
        File videoFile = new File(context.getFilesDir(), "clip_" + t + ".avc");
        File outFile = new File(context.getFilesDir(), "clip_" + t + ".mp4");
        File tempClipFile = new File(FileUtils.tempBuildDir(context), FileUtils.generateTempBuildName(".jpg"));

        Imager.getInstance(context).prepareTextAndImageForClip(context, text, imageAbsPath, tempClipFile.getPath(), width, height, rotation);

        // init must run before drawFrame, and finish must run before makeMp4 reads videoFile.
        VideoEncoder videoEncoder = new VideoEncoder(videoFile, width, height);
        videoEncoder.init();

        Bitmap b = BitmapFactory.decodeFile(tempClipFile.getPath());
        // Every frame is the same decoded bitmap, so the clip's length is set by the frame count
        // alone.
        for(int i=0;i<30;i++)
        {
            videoEncoder.drawFrame(b);
        }
        videoEncoder.finish(0);



        CompileVideos.makeMp4(videoFile, null, outFile);
        // The raw stream is removed once it has been muxed, and the .mp4 then takes clipFile's
        // name by a rename rather than a copy.
        videoFile.delete();
        outFile.renameTo(clipFile);

    }

    @Override
    public int getClipLength() {
        return 1000;
    }
}
