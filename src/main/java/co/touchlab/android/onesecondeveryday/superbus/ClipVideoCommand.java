/*
 * Builds the ffmpeg command line that cuts a one- or one-and-a-half-second clip out of a local
 * video for one day. callFfmpeg splits the requested position into a coarse seek offset and a fine
 * start time, then asks getFilterPart for a comma-joined filter chain. That chain rotates, scales,
 * pads and sets aspect ratios to reach the size chosen in AppPreferences, and stamps the day's
 * date text. getFilterPart reads the source's rotation and size through Ffmpeg.inspectVideo, so
 * the file at videoAbsPath must exist and be readable when the command runs.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.util.StringUtils;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class ClipVideoCommand extends AbstractClipMakerCommand
{

    //millis that will be cut off of the start of the video before snipping out the second
    public static final int SEEK_TO_LIMIT = 10000;
    /**
     * Also used as the millis-to-seconds divisor, and as the marker for clip length: only a length
     * of exactly 1000 yields "1"; every other value yields "1.5".
     */
    public static final int ONE_SECOND = 1000;

    //absolute path to the video to clip
    String videoAbsPath;

    //number of milliseconds into the video where the start of the second-clip should be
    int mVideoPosition;

    //duration of the second-clip in millis: either 1000 or 1500
    int length;

    /**
     * Leaves videoAbsPath null and both ints at zero.
     */
    public ClipVideoCommand()
    {
        super();
    }


    /**
     * clipDuration is stored as length; callFfmpeg treats exactly 1000 as one second and anything
     * else as 1.5 seconds.
     */
    public ClipVideoCommand(final DmyDate dday,
                            Timeline timeline, final String localVideoPath, final int videoPosition, final int clipDuration)
    {
        super(dday, timeline);
        videoAbsPath = localVideoPath;
        mVideoPosition = videoPosition;
        length = clipDuration;
    }


    @Override
    public String logSummary()
    {
        return "Clipping" + videoAbsPath;
    }


    private void debug(String msg)
    {
        TouchlabLog.d(ClipVideoCommand.class, msg);
    }


    @Override
    public String callFfmpeg(Context context) throws Exception
    {
        final Ffmpeg ffmpeg = Ffmpeg.getInstance(context);

        // Only the part of the position beyond 10 seconds is seeked over. For example, position
        // 25000 gives 15000, while position 8000 gives 0.
        int startPositionUncorrected = mVideoPosition > SEEK_TO_LIMIT? mVideoPosition - SEEK_TO_LIMIT : 0;

        // seekTo stays null when the position is within the first 10 seconds.
        String seekTo = null;
        int trimmedAmountMillis = startPositionUncorrected > 0? startPositionUncorrected : 0;
        if (trimmedAmountMillis != 0) // can't seek to 0
        {
            // For example, 15000 ms becomes 15.0 seconds before formatting.
            seekTo = StringUtils.formatSecondsToTimeStringForFFmpeg(trimmedAmountMillis/1000F);
        }

        // the time to start after optionally seeking. this parameter
        // has ffmpeg format, i.e. HH:MM:SS.ms
        float startPositionCorrected = (float) (startPositionUncorrected > 0? SEEK_TO_LIMIT : mVideoPosition)/ONE_SECOND;
        // Clamps a negative position to zero.
        startPositionCorrected = startPositionCorrected < 0 ? 0 : startPositionCorrected;
        String timeToStartClipAt = StringUtils.formatSecondsToTimeStringForFFmpeg(startPositionCorrected);

        // The overlay text is the day's DmyDate string.
        String filter = getFilterPart(context, ffmpeg, videoAbsPath, this.getDmyDate().toString());

        String command = ffmpeg.commands.clipOneSecond(videoAbsPath, // in
                seekTo, // seek to
                timeToStartClipAt, // start conversion here
                length == ONE_SECOND? "1" : "1.5", filter, "");
        return command;
    }

    /**
     * Filters are added in a fixed order (transpose, scale, pad, SAR, DAR, drawtext), and ffmpeg
     * applies a comma-separated chain in that order.
     */
    private String getFilterPart(final Context context, final Ffmpeg ffmpeg,
                                 String videoAbsPath, String overlayText)
            throws Exception
    {
        debug("Inspecting the video for its properties/metadata");
        final VideoProperties videoProperties = ffmpeg.inspectVideo(videoAbsPath);
        List<String> filterOperations = new ArrayList<String>();

        int rotation = videoProperties.rotation;
        if (rotation > 0)
        {
            debug("Adding rotation to the video filter");
            filterOperations.add(ffmpeg.commands.transposeFilter(rotation));
        }

        // 90 and 270 give an odd quotient, so width and height are swapped to describe the
        // displayed frame; 180 gives 2 % 2 = 0 and keeps them.
        boolean portrait = rotation / 90 % 2 > 0;
        int width = portrait ? videoProperties.height : videoProperties.width;
        int height = portrait ? videoProperties.width : videoProperties.height;
        AppPreferences preferences = AppPreferences.getInstance(context);
        int convertWidth = preferences.getVideoWidth();
        int convertHeight = preferences.getVideoHeight();

        debug("width: " + width + "/height: "
                + height + "/convertWidth: " + convertWidth + "/convertHeight: " + convertHeight + "/portrait: " + portrait);

        if (width != convertWidth || height != convertHeight)
        {
            // Downscaling divides both sides by the larger ratio so both fit. For example, a
            // portrait 1080x1920 into 1280x720 gives ratio1 ≈ 2.67 and ratio2 ≈ 0.84, so height
            // becomes 720 and width about 405, which is rounded down to the even 404 below.
            if (width > convertWidth || height > convertHeight)
            {
                float ratio1 = (float) height / (float) convertHeight;
                float ratio2 = (float) width / (float) convertWidth;
                if (ratio1 > ratio2)
                {
                    height = convertHeight;
                    width = (int) ((float) width / ratio1);
                }
                else
                {
                    width = convertWidth;
                    height = (int) ((float) height / ratio2);
                }
            }
            else if (width < convertWidth && height < convertHeight)
            {
                float ratio1 = (float) convertHeight / (float) height;
                float ratio2 = (float) convertWidth / (float) width;
                if (ratio1 > ratio2)
                {
                    width = convertWidth;
                    height = (int) ((float) height * ratio2);
                }
                else
                {
                    height = convertHeight;
                    width = (int) ((float) width * ratio1);
                }
            }
            // Rounds each dimension down to an even number.
            if ((width & 1) != 0)
            {
                width--;
            }
            if ((height & 1) != 0)
            {
                height--;
            }
            debug("Adding scaling to the video filter");
            filterOperations.add(ffmpeg.commands.scaleFilter(width, height));
        }

        // Pads to the full target canvas whenever either side falls short, for example 960x720
        // onto 1280x720. This check also runs when no scaling was added.
        if (width < convertWidth || height < convertHeight)
        {
            debug("Adding padding to the video filter");
            filterOperations.add(ffmpeg.commands.padFilter(width, height, convertWidth, convertHeight) );
        }

        debug("Setting SAR");
        filterOperations.add(ffmpeg.commands.sarFilter());

        debug("Setting DAR");
        filterOperations.add(ffmpeg.commands.darFilter());

        debug("Adding text to the video filter");
        // Font size and the two position values switch with the high-res preference.
        String textFilter = ffmpeg.commands.drawTextFilter(ffmpeg.getFontFile(),
                overlayText, preferences.isHighRes() ? 60 : 40,
                "0xAAAAAAFF",
                preferences.isHighRes() ? 95 : 59,
                preferences.isHighRes() ? 945 : 630);

        filterOperations.add(textFilter);

        return Joiner.on(",").join(filterOperations);
    }
}
