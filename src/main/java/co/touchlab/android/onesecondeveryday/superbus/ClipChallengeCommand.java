/*
 * Cuts a segment from a challenge's input video that ends at a given position, and sizes it to the
 * configured output dimensions. callFfmpeg works out the start and length from the position, and
 * getFilterPart inspects the video to build a comma-joined filter chain of rotation, scaling,
 * padding and aspect-ratio filters. The resulting ffmpeg command is returned to the base
 * clip-making flow.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.util.StringUtils;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class ClipChallengeCommand extends AbstractChallengeMakerCommand
{
    public static final int ONE_SECOND = 1000;
    /**
     * 30 * 1000 = 30000 ms, the longest segment ever cut.
     */
    public static final int SEEK_TO_LIMIT = ONE_SECOND * 30; //up to 30 seconds

    /**
     * Position in milliseconds where the cut segment ends.
     */
    int mVideoPosition;

    public ClipChallengeCommand()
    {
    }

    public ClipChallengeCommand(int challengeId, String inputVideoPath, int videoPosition)
    {
        super(challengeId, inputVideoPath);
        this.mVideoPosition = videoPosition;
    }

    @Override
    public String logSummary()
    {
        return "Clipping" + getVideoAbsPath();
    }

    private void debug(String msg)
    {
        TouchlabLog.d(ClipVideoCommand.class, msg);
    }

    @Override
    public String callFfmpeg(Context context) throws Exception
    {
        Ffmpeg ffmpeg = Ffmpeg.getInstance(context);

        // Example: at 45000 ms the cut starts at 15000 and lasts 30000; at 20000 ms it starts at 0
        // and lasts 20000.
        int seekStartPosition = (mVideoPosition <= SEEK_TO_LIMIT) ? 0 : (mVideoPosition - SEEK_TO_LIMIT);
        int duration = (seekStartPosition > 0) ? SEEK_TO_LIMIT : mVideoPosition;

        // null when cutting from the start of the video, so no start time is passed.
        String challengeTimeStartString = (seekStartPosition == 0) ? null : StringUtils.formatSecondsToTimeStringForFFmpeg((float) seekStartPosition/ONE_SECOND);

        float durationF = (float) duration/ONE_SECOND;
        // A negative duration, which only happens with a negative position, is formatted as zero
        // seconds.
        String durationString = (durationF < 0) ? StringUtils.formatSecondsToTimeStringForFFmpeg(0f) : StringUtils.formatSecondsToTimeStringForFFmpeg(durationF);
        
        String filter = getFilterPart(context, ffmpeg, getVideoAbsPath(), getChallenge().toString());
        
        return ffmpeg.commands.clipOneSecond(getVideoAbsPath(), challengeTimeStartString, durationString, "1", filter, "");
    }

    private String getFilterPart(Context context,
            Ffmpeg ffmpeg,
            String videoAbsPath,
            String overlayText) throws Exception
    {

        debug("Inspecting the video for its properties/metadata");
        VideoProperties videoProps = ffmpeg.inspectVideo(getVideoAbsPath());
        List<String> filterParts = new ArrayList<String>();

        int rotation = videoProps.rotation;

        // The transpose filter goes first in the chain, so that the later scaling works on the
        // upright frame.
        if (rotation > 0)
        {
            debug("Adding rotation to the video filter");
            String rotateFilter = ffmpeg.commands.transposeFilter(rotation);
            filterParts.add(rotateFilter);
        }

        // A rotation of 90 or 270 gives an odd count of quarter turns, which swaps width and
        // height; 0 or 180 keeps them as they are.
        boolean portrait = ((rotation / 90) % 2 > 0);
        int currentWidth = portrait ? videoProps.height : videoProps.width;
        int currentHeight = portrait ? videoProps.width : videoProps.height;

        AppPreferences appPrefs = AppPreferences.getInstance(context);
        int settingsWidth = appPrefs.getVideoWidth();
        int settingsHeight = appPrefs.getVideoHeight();

        int videoWidth = currentWidth;
        int videoHeight = currentHeight;

        debug("width: " + videoWidth + "/" +
                "height: " + videoHeight + "/" +
                "convertWidth: " + settingsWidth + "/" +
                "convertHeight: " + settingsHeight + "/" +
                "portrait: " + portrait);
        
        // If either side is larger, the frame shrinks by the larger ratio. Example: 1920x1080 into
        // 640x480 gives ratios 2.25 for height and 3.0 for width, so width becomes 640 and height
        // 1080/3 = 360.
        if ((videoWidth != settingsWidth) || (videoHeight != settingsHeight)) {
            if ((videoWidth > settingsWidth) || (videoHeight > settingsHeight)) {
                //shrink the video to the size
                float scaling = (float) videoHeight / settingsHeight;
                float scalingA = (float) videoWidth / settingsWidth;

                if (scaling > scalingA) {
                    videoHeight = settingsHeight;
                    videoWidth = (int) ((videoWidth) / scaling);
                }
                else {
                    videoWidth = settingsWidth;
                    videoHeight = (int) (videoHeight / scalingA);
                }
            }
            else if ((videoWidth < settingsWidth) && (videoHeight < settingsHeight)) {
                //scale to fit the larger dimensions
                float scaling = (float) settingsHeight / videoHeight;
                float scalingA = (float) settingsWidth / videoWidth;

                if (scaling > scalingA) {
                    videoHeight = (int) (videoHeight * scalingA);
                    videoWidth = settingsWidth;
                }
                else {
                    videoWidth = (int) (videoWidth * scaling);
                    videoHeight = settingsHeight;
                }
            }

            // Odd results are lowered by one, for example 361 to 360, so that both scaled
            // dimensions are even.
            if ((videoWidth & 1) != 0) {
                videoWidth--;
            }
            if ((videoHeight & 1) != 0) {
                videoHeight--;
            }

            debug("Adding scaling to the video filter");
            String scaleFilter = ffmpeg.commands.scaleFilter(videoWidth, videoHeight);
            filterParts.add(scaleFilter);
        }

        //if we're left with a smaller video than the convert size, pad it:
        if ((videoWidth < settingsWidth) || (videoHeight < settingsHeight)) {
            debug("Adding padding to the video filter");
            String padFilter = ffmpeg.commands.padFilter(videoWidth, videoHeight, settingsWidth, settingsHeight);
            filterParts.add(padFilter);
        }

        // The SAR and DAR filters are added every time, even when no rotation, scaling or padding
        // was needed.
        debug("Setting SAR");
        String sarFilter = ffmpeg.commands.sarFilter();
        filterParts.add(sarFilter);
        debug("Setting DAR");
        String darFilter = ffmpeg.commands.darFilter();
        filterParts.add(darFilter);

        // The filters are joined with commas, the ffmpeg syntax for a chain of filters applied in
        // sequence.
        return Joiner.on(",").join(filterParts);
    }
}
