/*
 * Extracts width, height and rotation from ffmpeg's text stream report into VideoProperties. The
 * entry point tries a size-only pattern first and a pattern that also needs an fps value second.
 * Each parser reads rotation from a separate rotate metadata line, defaulting to 0. Output that
 * yields nothing throws InvalidObjectException carrying the full text.
 */
package co.touchlab.android.onesecondeveryday.helper;

import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import java.io.InvalidObjectException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShellOutput {
    private ShellOutput(){}

    /* These patterns match the video stream info and the rotation line of ffmpeg output.
     */

    private final static Pattern sFfmpegInspectPattern = Pattern.compile(
              "^\\s+Stream #.*: Video: .*, (\\d+)x(\\d+)(?: |,).*", Pattern.MULTILINE);
    private final static Pattern sFfmpegInspectPatternFrameRate = Pattern.compile(
              "^\\s+Stream #.*: Video: .*, (\\d+)x(\\d+)(?: |,).*, (\\d+(?:\\.\\d+)?) fps",
              Pattern.MULTILINE);
    /**
     * Matches an indented metadata line such as "rotate          : 90", giving 90; the digits must
     * end at a word boundary.
     */
    private final static Pattern sFfmpegVideoRotation =
                                Pattern.compile("^\\s+rotate\\s+: (\\d+)\\b",
                                Pattern.MULTILINE);


    public static VideoProperties ffmpegInspectVideoProperties(String output) throws InvalidObjectException{
        VideoProperties videoProperties = parseForWidthHeight(output);
        if(videoProperties == null) {
            videoProperties = parseForWidthHeightFrameRate(output);
            if(videoProperties == null) {
                throw new InvalidObjectException("Unable to parse for required properties:" + output);
            }
        }
        return videoProperties;
    }

    /**
     * Returns null when no line matches or when parsing a group throws, such as a number too large
     * for int; the exception is logged rather than rethrown.
     */
    private static VideoProperties parseForWidthHeight(String output){
        Matcher m = sFfmpegInspectPattern.matcher(output);

        if(m.find()) {
            try{
                String widthString = m.group(1);
                String heightString = m.group(2);

                int rotation = 0;
                m = sFfmpegVideoRotation.matcher(output);
                if(m.find()) {
                    String rotateString = m.group(1);
                    rotation = Integer.valueOf(rotateString);
                }

                return new VideoProperties(
                        Integer.valueOf(widthString),
                        Integer.valueOf(heightString),
                        rotation);
            }
            catch(Exception e) {
                TouchlabLog.e(ShellOutput.class, e);
            }
        }

        return null;
    }

    private static VideoProperties parseForWidthHeightFrameRate(String output){
        Matcher m = sFfmpegInspectPatternFrameRate.matcher(output);

        if(m.find()) {
            try{
                String widthString = m.group(1);
                String heightString = m.group(2);
                String framerateString = m.group(3);

                int rotation = 0;
                m = sFfmpegVideoRotation.matcher(output);
                if(m.find()) {
                    String rotateString = m.group(1);
                    rotation = Integer.valueOf(rotateString);
                }

                VideoProperties videoProperties = new VideoProperties(
                        Integer.valueOf(widthString),
                        Integer.valueOf(heightString),
                        rotation);

                return videoProperties;
            }
            catch(Exception e) {
                TouchlabLog.e(ShellOutput.class, e);
            }
        }

        return null;
    }

}
