/*
 * Builds clip file names from a Challenge: getMp4FileName returns clip_ followed by the
 * challenge's string representation and .mp4. Locale.US keeps the format independent of the device
 * locale. The private constructor blocks instantiation, and the class also exposes shared
 * file-name constants.
 */
package co.touchlab.android.onesecondeveryday.helper;

import co.touchlab.android.onesecondeveryday.data.orm.Challenge;

import java.util.Locale;

public class FileName
{
    public static final String CLIP_MP4 = "clip.mp4";
    public static final String THUMB_JPG = "thumb.jpg";
    private static final String MP4 = "mp4";

    private FileName()
    {
    }

    public static String getMp4FileName(Challenge challenge)
    {
        return getFilename(challenge, MP4);
    }

    private static String getFilename(Challenge challenge, String fileExtension)
    {
        return String.format(Locale.US, "clip_%s.%s", challenge.getStringRepresentation(), fileExtension);
    }
}
