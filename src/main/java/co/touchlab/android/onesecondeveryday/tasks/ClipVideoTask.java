/*
 * Cuts a clip of `length` ms at `position` ms from a local video by building and running one
 * ffmpeg command. The seek is split in two: a loading start point up to 10 s before the position,
 * plus the remaining offset. getFilterPart inspects the source and returns a comma-joined filter
 * chain that rotates, fits the video into 1280x720 with padding, sets the aspect ratios and draws
 * the subtitle. A source file whose name starts with "tempclip" is deleted after the command.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.ffmpeg.FFMPEGWrapper;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.ffmpeg.Imager;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.util.StringUtils;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClipVideoTask implements AbstractClipMakerTask.ClipMaker
{
    public static final int ONE_SECOND = 1000;
    public static final int SEEK_TO_LIMIT = 1000 * 10; //Number of seconds (10) to reverse seek to find the keyframe
    String localVideoPath;
    int position;
    int length;
    private String subtitle;
    private int mRotation;

    public ClipVideoTask(String localVideoPath, int position, int length, String subtitle, int rotation)
    {
        this.localVideoPath = localVideoPath;
        this.position = position;
        this.length = length;
        this.subtitle = subtitle;
        this.mRotation = rotation;
    }


    @Override
    public void cutVideo(Context context, File targetFile) throws Exception
    {

        Ffmpeg ffmpeg = Ffmpeg.getInstance(context);

        // The two values always add up to position. For example, 25000 ms gives a start of 15000
        // and a seek of 10000, while 4000 ms gives a start of 0 and a seek of 4000.
        int seekFrom = position <= SEEK_TO_LIMIT ? 0 : position - SEEK_TO_LIMIT;
        int seekin = seekFrom > 0 ? SEEK_TO_LIMIT : position;


        String filterPart = getFilterPart(context, ffmpeg, localVideoPath, subtitle);

        /**
         * ClipOneSecond Command part
         */
        String startingPointForLoading = seekFrom == 0 ? null : StringUtils.formatSecondsToTimeStringForFFmpeg(seekFrom / 1000f);

        // A negative seek is clamped to 0 seconds.
        String seekPosition = StringUtils.formatSecondsToTimeStringForFFmpeg(seekin < 0 ? 0 : seekin / 1000f);

        //would be 1000/1500 but using ints can cause inaccurate results, so using absolute numbers
        String clipDuration = length == ONE_SECOND ? "1" : "1.5";

        String audioConfig = "";

        boolean fastStart = false;

        String clip1SecCmd = ffmpeg.commands.clipOneSecond(localVideoPath, startingPointForLoading, seekPosition, clipDuration, filterPart, audioConfig, fastStart);

        // The target path is appended as the last argument of the command.
        String fullCmd = clip1SecCmd + " " + targetFile.getPath();

        debug("Start clipping command: " + fullCmd);
        //Run actual command
        FFMPEGWrapper.runCommand(context, fullCmd);

        //Kill the source file after processing
        File localVideoFile = new File(this.localVideoPath);
        String oldName = localVideoFile.getName();
        // Only temporary sources are removed; any other file is left in place.
        if(oldName.startsWith("tempclip"))
        {
            TouchlabLog.d(getClass(), "Source file was temp, deleting: "+localVideoFile.getPath());
            localVideoFile.delete();
        }

    }

    @Override
    public void doFSStuff(File fileStorageLocation) throws Exception
    {

    }

    @Override
    public int getClipLength()
    {
        return length;
    }

    private String getFilterPart(Context context,
                                 Ffmpeg ffmpeg,
                                 String localVideoPath,
                                 String subtitle) throws Exception
    {
        /**
         * Video properties/metadata
         */
        debug("Inspecting the video for its properties/metadata");
        // Width, height and metadata rotation of the source drive every sizing decision below.
        VideoProperties videoProperties = ffmpeg.inspectVideo(context, localVideoPath);


        /**
         * The video filter part of the command
         */
        List<String> videoFiltersList = new ArrayList<>();

        /**
         * Rotation
         */
        // Addressing the rotation based on the video properties
        int rotation = videoProperties.rotation + mRotation;
        // Only the requested extra rotation gets a transpose filter. The metadata rotation is
        // counted only in `rotation`, to decide whether width and height swap.
        if(mRotation > 0)
        {
            debug("Adding rotation to the video filter");
            videoFiltersList.add(ffmpeg.commands.transposeFilter(mRotation));
        }

        /**
         * Determine width/height of the clip based on any video properties
         */
        boolean isMirrored = rotation / 90 % 2 > 0;
        // Odd multiples of 90 swap the axes. A 1920x1080 source with 90 degrees total is treated
        // as 1080x1920.
        int inputWidth = (isMirrored ? videoProperties.height : videoProperties.width);
        int inputHeight = (isMirrored ? videoProperties.width : videoProperties.height);
        int clipWidth = 1280;
        int clipHeight = 720;

        debug("width: " + inputWidth
                + "/height: " + inputHeight
                + "/convertWidth: " + clipWidth
                + "/convertHeight: " + clipHeight
                + "/portrait: " + isMirrored);

        // A source that is already exactly 1280x720 gets no scaling filter.
        if(inputWidth != clipWidth || inputHeight != clipHeight)
        {
            if(inputWidth <= clipWidth && inputHeight <= clipHeight)
            { // Scale up
                // inputWidth and inputHeight are the width/height of the clip
                if(inputWidth < clipWidth && inputHeight < clipHeight)
                {
                    // When both sides are smaller, the smaller ratio is used so the frame fits.
                    // For 640x480, the ratios are 1.5 and 2, so the clip becomes 960x720.
                    float heightRatio = 720 / (float) inputHeight;
                    float widthRatio = 1280 / (float) inputWidth;
                    if(heightRatio > widthRatio)
                    {
                        clipWidth = 1280;
                        clipHeight = (int) (inputHeight * widthRatio);
                    } else
                    {
                        clipHeight = 720;
                        clipWidth = (int) (inputWidth * heightRatio);
                    }
                } else
                { // One side already fits, keep the input size
                    // When one side already matches the target, the size is kept and padding alone
                    // fills the frame.
                    clipWidth = inputWidth;
                    clipHeight = inputHeight;
                }
            } else
            { // Scale down
                // inputWidth and inputHeight are the width/height of the clip
                float heightRatio = inputHeight / (float) 720;
                // When either side is larger, the larger ratio divides both sides. For 1920x1440,
                // the ratios are 2.0 and 1.5, giving 960x720.
                float widthRatio = inputWidth / (float) 1280;
                if(heightRatio > widthRatio)
                {
                    clipHeight = 720;
                    clipWidth = (int) (inputWidth / heightRatio);
                } else
                {
                    clipWidth = 1280;
                    clipHeight = (int) (inputHeight / widthRatio);
                }
            }

            /**
             * Make them even
             */
            if((clipWidth & 1) != 0)
            {
                // Odd sizes are rounded down to even numbers, so 405 becomes 404.
                clipWidth--;
            }

            if((clipHeight & 1) != 0)
            {
                clipHeight--;
            }

            debug("Adding scaling to the video filter");
            videoFiltersList.add(ffmpeg.commands.scaleFilter(clipWidth, clipHeight));
        }

        /**
         * Padding
         */
        if(clipWidth < 1280 || clipHeight < 720)
        {
            debug("Adding padding to the video filter");
            // Pads whatever size was chosen up to the full 1280x720 frame.
            videoFiltersList.add(ffmpeg.commands.padFilter(clipWidth, clipHeight,
                    1280, 720));
        }

        /**
         * Sample Aspect Ratio
         */
        debug("Setting SAR");
        videoFiltersList.add(ffmpeg.commands.sarFilter());

        /**
         * Display Aspect Ratio
         */
        debug("Setting DAR");
        videoFiltersList.add(ffmpeg.commands.darFilter());

        /**
         * Text Overlay
         */
        debug("Adding text to the video filter");
        // Font size and position are fixed pixel values that assume the 1280x720 frame built
        // above; the filter takes the position as fractions of the frame.
        String drawTextFilter = ffmpeg.commands.drawTextFilter(
                ffmpeg.getFontFile(),
                subtitle,
                Imager.TIME_PRINT_TEXTSIZE,
                Imager.TIME_PRINT_FONT_COLOR,
                Imager.TIME_PRINT_X_OFFSET_LOWRES / 1280f,
                Imager.TIME_PRINT_Y_OFFSET_LOWRES / 720f);
        videoFiltersList.add(drawTextFilter);

        // Order matters: scaling follows the transpose so the computed size applies to the rotated
        // frame, and the text is drawn last on the padded frame.
        return Joiner.on(",").join(videoFiltersList);
    }

    private void debug(String debugContent)
    {
        TouchlabLog.d(ClipVideoTask.class, debugContent);
    }
}
