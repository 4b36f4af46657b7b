/*
 * Shared string constants: two key names and one label for total build time, with no behaviour of
 * their own.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg;

public class FfmpegConstants {

    public static final String VIDEO_NAME_KEY = "video_name";
    public static final String CHALLENGE_FAILED_ACTION = "challenge_failed_action";

    public static final String TOTAL_BUILD_TIME = "TOTAL_BUILD_TIME";
}
