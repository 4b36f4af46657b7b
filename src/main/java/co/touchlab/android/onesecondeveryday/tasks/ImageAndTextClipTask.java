/*
 * ClipMaker that builds a clip from one image through the ffmpeg command line. Imager renders the
 * text over the image into a temporary 1280x720 JPEG, and an ffmpeg call then turns that still
 * into a clip, scaling it to 1280x720 and drawing the subtitle as a date stamp. The filter chain
 * and the output path are assembled as strings and run through FFMPEGWrapper.runCommand. doFSStuff
 * does nothing, and the reported clip length is 1000.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.ffmpeg.FFMPEGWrapper;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.ffmpeg.Imager;
import co.touchlab.android.onesecondeveryday.util.FileUtils;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAndTextClipTask implements AbstractClipMakerTask.ClipMaker
{
    private String text;
    private String imageAbsPath;
    private String subtitle;
    private int rotation;

    public ImageAndTextClipTask(String text, String imageAbsPath, String subtitle, int rotation)
    {
        this.text = text;
        this.imageAbsPath = imageAbsPath;
        this.subtitle = subtitle;
        this.rotation = rotation;
    }

    @Override
    public void doFSStuff(File folder) throws Exception {

    }

    @Override
    public void cutVideo(Context context, File clipFile) throws Exception {
        File tempClipFile = new File(FileUtils.tempBuildDir(context), FileUtils.generateTempBuildName(".jpg"));

        Imager.getInstance(context).prepareTextAndImageForClip(context, text, imageAbsPath, tempClipFile.getPath(), 1280, 720, rotation);

        List<String> filterOperations= new ArrayList<String>();

        Ffmpeg ffmpeg = Ffmpeg.getInstance(context);
        filterOperations.add(ffmpeg.commands.scaleFilter(1280, 720));
        filterOperations.add(getVideoFilterForAddingDateStamp(ffmpeg, subtitle));

        // The filters are comma-joined into one chain in list order, so scaling runs before the
        // text is drawn, e.g. "<scale>,<drawtext>".
        String ffmpegCommands = Joiner.on(",").join(filterOperations);

        String ffmpegCall = ffmpeg.commands.imageToClip(tempClipFile.getPath(), ffmpegCommands);


        // The output path goes last, after the command that imageToClip built, separated from it
        // by a space.
        ffmpegCall+= " " + clipFile.getPath();

        FFMPEGWrapper.runCommand(context, ffmpegCall);
    }

    @Override
    public int getClipLength() {
        return 1000;
    }

    /**
     * Size and position are fixed pixels for a 720-pixel-high frame. y = 630 leaves 90 px below
     * the text's anchor; the filter takes the position as fractions of the frame.
     */
    private String getVideoFilterForAddingDateStamp(Ffmpeg ffmpeg, String overlayText)
    {
        //TODO serious props need to dynamically adjust these sizes. Probably need to average these out somehow.
        return ffmpeg.commands.drawTextFilter(ffmpeg.getFontFile(), overlayText, Imager.TIME_PRINT_TEXTSIZE, Imager.TIME_PRINT_FONT_COLOR, Imager.TIME_PRINT_X_OFFSET_LOWRES / 1280f, Imager.TIME_PRINT_Y_OFFSET_LOWRES / 720f);
    }
}
