/*
 * Builds ffmpeg argument strings from fixed format templates. Each public command method fills a
 * template with String.format under Locale.US, escapes double quotes in file paths, and passes the
 * result through makeCommand, so every command begins with the prefix given at construction.
 * Filter methods return bare fragments such as scale, pad or drawtext expressions, which callers
 * join into the filterString or filters argument of clipOneSecond or imageToClip, where they are
 * wrapped in -vf "...". The object holds no state beyond the prefix and the templates.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg;

import java.io.File;
import java.util.Locale;

public class CommandFfmpeg {

    public static final String ONE_ANDHALF_SECOND = "1.5";
    public static final String ONE_SECOND = "1";

    /**
     * Prefix that makeCommand puts in front of every generated command; fixed once by the
     * constructor.
     */
    private final String commandStart;


    private final String videoInspect                       = "-i \"%1$s\"";
    /**
     * Placeholders: %1 optional seek placed before -i, %2 input path, %3 start offset after -i, %4
     * the -vf clause, %5 the caller's removeStream text, %6 clip duration; output is 30 fps H.264
     * at 3M with stereo AAC.
     */
    private final String singleClipCommand                  = "-y %1$s -i \"%2$s\" -ss %3$s -t %6$s -metadata:s:v:0 rotate=0 -vcodec libx264 -preset fast -pix_fmt yuv420p -b:v 3M -bt 4M -r 30 %4$s -acodec aac -ab 128k -ac 2 -ar 48k %5$s -strict -2";
    /**
     * Same placeholder order as singleClipCommand, so clipOneSecond can swap templates freely;
     * only the 40M video bitrate and 23.976 fps differ.
     */
    private final String highQualityClipCommand             = "-y %1$s -i \"%2$s\" -ss %3$s -t %6$s -metadata:s:v:0 rotate=0 -vcodec libx264 -preset fast -pix_fmt yuv420p -b:v 40M -bt 4M -r 23.976 %4$s -acodec aac -ab 128k -ac 2 -ar 48k %5$s -strict -2";
    /**
     * Placeholders: %1 seek time, %2 input path, %3 output image path, %4 optional -vf clause, %5
     * size as WxH; audio is dropped and a single frame is written.
     */
    private static final String COMMAND_VIDEO_TO_THUMBS = "-y -an -ss %1$s -i \"%2$s\" -r 1 -s %5$s -vframes 1 -f image2 %4$s \"%3$s\"";

    private final String filterTranspose                    = "transpose=%1$d";
    private final String filterRotate180                    = "vflip,hflip";
    private final String filterScale                        = "scale=%1$d:%2$d";
    private final String filterPad                          = "pad=%1$d:%2$d:%3$d:%4$d";
    private final String filterText                         = "drawtext=fontfile=%1$s:text='%2$s':fontsize=%3$d:fontcolor=%4$s:x=w*(%5$f):y=h*(%6$f) - ascent:shadowcolor=0xFF111111:shadowx=2:shadowy=2";
    private final String image2Clip                         = "-y -loop 1 -f image2 -i \"%1$s\" -vcodec libx264 -pix_fmt yuv420p -b:v 3M -bt 4M -r 30 %2$s -t 1";

    /**
     * %1 is inserted verbatim right after the concat options, so callers supply the input
     * arguments there; -c copy joins streams without re-encoding.
     */
    private static final String COMMAND_VIDEO_CONCAT_RAW    = "-y -f concat -safe 0 %1$s -c copy \"%2$s\"";

    CommandFfmpeg(String libsLoadString) {
        commandStart = libsLoadString;
    }

    String makeCommand(String newCommand) {
        return commandStart + newCommand;
    }

    public String inspectVideo(String absoluteVideoPath) {
        absoluteVideoPath = absoluteVideoPath.replace("\"", "\\\"");
        return makeCommand(String.format(
                Locale.US, videoInspect, absoluteVideoPath));
    }

    public String clipOneSecond(String inputVideoPath,
                                String clipSeekTo,
                                String clipTimeStart,
                                String clipLength,
                                String filterString,
                                String removeStream,
                                boolean useHighQuality) {

        // A null seek leaves %1 empty so no input-side seek is added; otherwise, for example,
        // "2.0" becomes "-ss 2.0".
        if (clipSeekTo != null) {
            clipSeekTo = "-ss " + clipSeekTo;
        } else {
            clipSeekTo = "";
        }

        // Escapes embedded double quotes because the template wraps the path in quotes.
        inputVideoPath = inputVideoPath.replace("\"", "\\\"");

        String finalCommand = String.format(Locale.US,
                (useHighQuality)? highQualityClipCommand : singleClipCommand,
                clipSeekTo,
                inputVideoPath,
                clipTimeStart,
                "-vf \"" + filterString + "\"",
                removeStream,
                clipLength);

        return makeCommand(finalCommand);
    }

    /**
     * 180 yields a vertical plus horizontal flip, 90 yields transpose=1, and every other value,
     * including 270, yields transpose=2.
     */
    public String transposeFilter(int degrees) {
        if(degrees == 180) {
            return String.format(
                    Locale.US, filterRotate180);
        } else {
            return String.format(
                    Locale.US, filterTranspose,
                    // transpose == 1 -> 90, 2 -> -90
                    (degrees == 90) ? 1 : 2
            );
        }
    }

    public String scaleFilter(int scaleW, int scaleH) {
        return String.format(
                Locale.US, filterScale,
                scaleW,
                scaleH
        );
    }

    /**
     * Example: a 1280x720 source on a 1920x1080 canvas gives pad=1920:1080:320:180; a source wider
     * than the output gets a horizontal offset of 0.
     */
    public String padFilter(int srcW, int srcH, int outputW, int outputH) {
        // Center the source on the output canvas; padding offsets are never negative.
        int padWidthTotal = (outputW > srcW) ? (outputW - srcW) / 2 : 0;
        int padHeightTotal = (outputH > srcH) ? (outputH - srcH) / 2 : 0;

        return String.format(
                Locale.US,
                filterPad,
                outputW,
                outputH,
                padWidthTotal,
                padHeightTotal
        );
    }

    public String sarFilter() {
        return "setsar=1:1";
    }

    public String darFilter() {
        return "setdar=16:9";
    }

    /**
     * Places text at fractions of the frame: x is w times leftRel and y is h times bottomRel minus
     * the font ascent, so bottomRel sets the baseline; %f prints six decimals, e.g. 0.05 becomes
     * 0.050000. fontText is put between single quotes as given.
     */
    public String drawTextFilter(File fontLoc, String fontText, int fontSize,
                                 String fontColor, float leftRel, float bottomRel) {
        return String.format(
                Locale.US,
                filterText,
                fontLoc.getAbsolutePath(),
                fontText,
                fontSize,
                fontColor,
                leftRel,
                bottomRel
        );
    }

    /**
     * Loops the single still image as input and stops after one second at 30 fps; the filters
     * string becomes the -vf clause.
     */
    public String imageToClip(String imagePath, String filters) {
        imagePath = imagePath.replace("\"", "\\\"");

        String filterText = "-vf \"" + filters + "\"";

        // Final Output Produced Command.
        String genCommand = String.format(
                Locale.US, image2Clip,
                imagePath,
                filterText
        );

        return makeCommand(genCommand);
    }

    /**
     * Grabs one frame at startTime scaled to the given size, e.g. 320 and 180 give -s 320x180;
     * rotation 0 adds no filter, any other value goes through transposeFilter.
     */
    public String videoToThumbnails(String absoluteVideoPath,
                                 String startTime, String thumbPath,
                                 int rotation, int width, int height) {
        absoluteVideoPath = absoluteVideoPath.replace("\"", "\\\"");
        thumbPath = thumbPath.replace("\"", "\\\"");

        return makeCommand(String.format(
            Locale.US, COMMAND_VIDEO_TO_THUMBS,
            startTime, absoluteVideoPath, thumbPath,
            (rotation == 0) ? "" : "-vf " + this.transposeFilter(rotation),
            width + "x" + height));
    }

    /**
     * Prefixes an already complete argument string, with no formatting or quote escaping.
     */
    public String makeFfmpegCommand(String commandDetails) {
        return makeCommand(commandDetails);
    }

    public String combineRaw(String rawCollection, String outputPath) {
        return makeCommand(String.format(Locale.US, COMMAND_VIDEO_CONCAT_RAW,
                rawCollection, outputPath));
    }
}
