/*
 * Re-encodes one timeline's clip for one day to 1280x720, or to 1920x1080 in high-resolution mode.
 * As a clip-maker command, checkOkAlready probes the clip and reports whether its size and
 * rotation already match the target. callFfmpeg returns an ffmpeg command that rewrites the clip
 * through a filter chain. That chain applies the stored rotation, scales the picture to fit the
 * target while keeping its aspect ratio, pads any leftover border, and sets the sample and display
 * aspect ratios. The probe result is cached on the instance, so both steps share one inspection.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClipVideoConvertCommand extends AbstractClipMakerCommand{
    private boolean highRes;

    public ClipVideoConvertCommand(DmyDate dmyDate, Timeline timeline, boolean highRes) {
        super(dmyDate, timeline);
        this.highRes = highRes;
    }
    /**
     * The no-argument constructor leaves the date, timeline and mode at their defaults, so highRes
     * stays false.
     */
    public ClipVideoConvertCommand() {
    }

    /**
     * Marked transient so Java serialization skips it; it is filled lazily on first use.
     */
    private transient VideoProperties videoProperties = null;

    /**
     * Caches the first probe and returns it on later calls even if they pass another path; both
     * callers here pass the same clip file.
     */
    private VideoProperties getVideoProperties(Context context, String videoAbsPath) throws Exception {
        if (videoProperties == null)
            videoProperties = Ffmpeg.getInstance(context).inspectVideo(videoAbsPath);
        return videoProperties;
    }

    @Override
    public String logSummary() {
        return "Converting " + getTimeline().name + " - " + getDmyDate().getStringRepresentation() + " to "+(highRes ? 1080 : 720);
    }


    @Override
    protected boolean checkOkAlready(Context context) throws Exception {
        boolean ready = false;

        DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, getTimeline());
        File clipFile = directoryStructure.getClip(getDmyDate());

        VideoProperties vp = getVideoProperties(context, clipFile.getAbsolutePath());

        int videoHeight = vp.height;
        // These target sizes must stay in step with the ones in getFilterPart.
        int convertHeight = highRes ? 1080 : 720;
        int convertWidth = highRes ? 1920 : 1280;

        // Width, height and rotation must all already match the target.
        if (videoHeight == convertHeight && vp.width == convertWidth && vp.rotation <= 0) {
            //Already converted
            TouchlabLog.i(ConvertVideoSizeCommand.class, "File already converted: " + clipFile.getName());
            ready = true;
        }

        return ready;

    }

    @Override
    public String callFfmpeg(Context context) throws Exception {
        Ffmpeg ffmpeg = Ffmpeg.getInstance(context);
        DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, getTimeline());

        File clipFile = directoryStructure.getClip(getDmyDate());

        VideoProperties vp = getVideoProperties(context, clipFile.getAbsolutePath());

        String filterString = getFilterPart(ffmpeg, vp);

        // Hands the clip path and the built filter chain to fixClip and returns whatever command
        // string it produces.
        return ffmpeg.commands.fixClip(clipFile.getAbsolutePath(), filterString);
    }

    //Builds the video filter chain that rotates, scales and pads the clip to the target size

    private String getFilterPart(Ffmpeg ffmpeg, VideoProperties videoProperties) throws Exception {
        TouchlabLog.d(ConvertVideoSizeCommand.class, "Inspecting the video for its properties/metadata");

        int rotation = videoProperties.rotation;


        List<String> filterOperations = new ArrayList<String>();

        // Only a positive rotation adds a transpose step; zero or a negative value leaves the
        // orientation as it is.
        if (rotation > 0) {
            TouchlabLog.d(ConvertVideoSizeCommand.class, "Adding rotation to the video filter");
            filterOperations.add(ffmpeg.commands.transposeFilter(rotation));
        }

        // Odd quarter turns swap width and height. Example: rotation 90 gives 90/90%2 = 1, so a
        // 1920x1080 clip is treated as 1080x1920; rotation 180 gives 2%2 = 0, so there is no swap.
        boolean isRotated = rotation / 90 % 2 > 0;
        int currentWidth = isRotated ? videoProperties.height : videoProperties.width;
        int currentHeight = isRotated ? videoProperties.width : videoProperties.height;
        int targetWidth = highRes ? 1920 : 1280;
        int targetHeight = highRes ? 1080 : 720;

        if (currentWidth != targetWidth || currentHeight != targetHeight)
        {
            // Taken when either side is too large, even if the other side is smaller. Dividing
            // both sides by the larger ratio keeps the aspect and makes both fit. Example:
            // 2560x1440 to 1280x720 gives ratios 2.0 and 2.0, so the else branch sets 1280 and
            // 1440/2 = 720.
            if (currentWidth > targetWidth || currentHeight > targetHeight) {
                //Scale to fit within our boundaries
                float heightOffset = (float)currentHeight / (float)targetHeight;
                float widthOffset = (float)currentWidth / (float)targetWidth;

                if (heightOffset > widthOffset) { //use the biggest scale factor, otherwise the other side won't fit
                    currentHeight = targetHeight;
                    currentWidth = (int)((float)currentWidth / heightOffset);
                } else {
                    currentWidth = targetWidth;
                    currentHeight = (int)((float)currentHeight / widthOffset);
                }

            }
            else if (currentWidth < targetWidth && currentHeight < targetHeight) {
                //Scale up to fill boundaries
                float heightOffset = (float)targetHeight / (float)currentHeight;
                // Example: 640x480 to 1280x720 gives a height ratio of 1.5 and a width ratio of
                // 2.0; the smaller, 1.5, is used, giving 720 high and 640*1.5 = 960 wide.
                float widthOffset = (float)targetWidth / (float)currentWidth;

                if (heightOffset > widthOffset) { //use the smaller scale factor, otherwise the other side will go off-screen
                    currentWidth = targetWidth;
                    currentHeight = (int)((float)currentHeight * widthOffset);
                } else {
                    currentHeight = targetHeight;
                    currentWidth = (int)((float)currentWidth * heightOffset);
                }
            }

            // When one side already equals the target and the other is smaller, neither branch
            // above runs and only this rounding applies. Odd sizes are reduced by one so both
            // dimensions are even.
            if ((currentWidth % 2) != 0) --currentWidth;
            if ((currentHeight % 2) != 0) --currentHeight;

            TouchlabLog.d(ConvertVideoSizeCommand.class, "Adding scaling to the video filter");
            filterOperations.add(ffmpeg.commands.scaleFilter(currentWidth, currentHeight));
        }

        // Padding fills whatever scaling left short; in the 640x480 example the 960x720 picture is
        // padded out to 1280x720.
        if (currentWidth < targetWidth || currentHeight < targetHeight) {
            TouchlabLog.d(ConvertVideoSizeCommand.class, "Adding padding to the video filter");
            filterOperations.add(ffmpeg.commands.padFilter(currentWidth, currentHeight, targetWidth, targetHeight));
        }

        TouchlabLog.d(ConvertVideoSizeCommand.class, "Setting SAR");
        // The SAR and DAR filters are always appended, so the chain is never empty even when no
        // rotation, scaling or padding is needed.
        filterOperations.add(ffmpeg.commands.sarFilter());
        TouchlabLog.d(ConvertVideoSizeCommand.class, "Setting DAR");
        filterOperations.add(ffmpeg.commands.darFilter());


        // Joining with commas makes one filter chain that applies in list order: transpose, scale,
        // pad, then the aspect settings.
        String videoFilter = Joiner.on(",").join(filterOperations);

        return videoFilter;
    }
}
