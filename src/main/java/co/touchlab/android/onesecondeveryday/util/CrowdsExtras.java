/*
 * Shared string keys for Intent extras, covering crowd, challenge, day-range and source-video clip
 * values. Sender and receiver must use the same constant; CrowdsNotificationHelper, for one, puts
 * CHALLENGE_ID on the challenge launch intent. The last four keys carry an "extra_" prefix, unlike
 * the others.
 */
package co.touchlab.android.onesecondeveryday.util;

public class CrowdsExtras {

    public static final String CROWD_ID = "crowd_id";

    public static final String CROWD_BRAND = "crowd_brand";

    public static final String CROWD_BRAND_ICON = "crowd_brand_icon";

    public static final String CHALLENGE_ID = "challenge_id";

    public static final String CHALLENGE_NAME = "challenge_name";

    public static final String START_DAY = "start_day";

    public static final String END_DAY = "end_day";
    public static final String SOURCE_VIDEO_PATH = "extra_source_video_path";
    public static final String SOURCE_VIDEO_POSITION = "extra_source_video_position";
    public static final String EXTRA_ROTATION = "extra_rotation";
    public static final String CLIP_LENGTH = "extra_clip_length";

}
