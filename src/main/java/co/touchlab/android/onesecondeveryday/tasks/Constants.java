/*
 * Holds shared constants for storage file names, Crouton message styles, clip durations in
 * milliseconds, task action names and MIME types.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import co.touchlab.android.onesecondeveryday.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

public class Constants
{

    /*
     * Core
     */
    public static final boolean APP_FOLDER = true;

    /*
     * Data
     */
    public static final String SEQUENCE_FILENAME = "sequence.json";
    public static final String DFSTORAGE_FILENAME = "dfstorage.json";
    public static final String THUMB_JPG = "thumb.jpg";
    public static final String CLIP_MP4 = "clip.mp4";

    /*
     * Crouton
     */
    public static final Style CROUTON_STYLE = new Style.Builder()
            .setBackgroundColor(R.color.material_teal_dark)
            .build();

    public static final Style ERROR_CROUTON_STYLE = new Style.Builder()
            .setBackgroundColor(android.R.color.holo_red_light)
            .build();

    /**
     * The infinite duration keeps this message showing until it is removed, rather than timing
     * out.
     */
    public static final Style PORTING_CROUTON_STYLE = new Style.Builder()
            .setBackgroundColor(R.color.material_teal_dark)
            .setConfiguration(new Configuration.Builder().
                    setDuration(Configuration.DURATION_INFINITE).build())
            .build();

    /*
     * Time related
     */
    public static final int ONE_SECOND = 1000;
    /**
     * This is a 1.5-second clip length; DayClipMakerTask compares clip lengths against it to log
     * super-second clips.
     */
    public static final int SUPER_SECOND = 1500;

    /*
     * Access
     */
    public static final String GOOGLE_EXPORT_LINK = "http://drive.google.com/uc?export=download&id=";
    public static final boolean SHOW_CLEAR_DATA_BUTTON = false;

    /*
     * Actions
     */
    public static final String SYNC = "InitialSyncTask";
    public static final String PORT_DONE = "PortDone";
    public static final String PORTING = "PortOldSyncTask";
    public static final String DELETE = "Delete";

    /*
     * MIME
     */
    public static final String MP4_MIME = "video/mp4";
    public static final String JSON_MIME = "application/javascript";

    /**
     * A rotation of 0 adds nothing to the rotation the clip makers read from the media.
     */
    public static final int NO_ROTATION = 0;

}
