/*
 * A serializable freestyle clip that has a string id and a subtitle holding its formatted creation
 * date. The no-arg constructor generates a random UUID as the id, while the other constructor
 * takes an id as given. The subtitle stays empty until setCreationDate is called.
 */
package co.touchlab.android.onesecondeveryday.tasks.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class FreestyleClip implements Clip, Serializable {

    public static final String DATE_KEY = "freestyle_clip_date";
    private String clipId;

    private String mFormattedDate = "";

    public FreestyleClip()
    {
        super();
        clipId = generateClipId();
    }

    public FreestyleClip(final String clipId)
    {
        this.clipId = clipId;
    }

    /**
     * Uses the pattern: abbreviated month, unpadded day, four-digit year, in the default locale
     * and time zone; the result replaces any earlier subtitle.
     */
    public void setCreationDate(long creationMS)
    {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");
        mFormattedDate = dateFormat.format(new Date(creationMS));



    }

    public String getClipId() {
        return clipId;
    }
    public String generateSubtitle()
    {

        return mFormattedDate;
    }
    private String generateClipId()
    {
        return UUID.randomUUID().toString();
    }
}
