package co.touchlab.android.onesecondeveryday.migration;

import java.io.Serializable;

/**
 * The announcement document the server publishes, parsed by Gson (field names are the JSON keys)
 * and passed to MigrationAnnouncementActivity in an intent. A null confirmationNotice means no
 * confirmation is asked.
 */
public class MigrationMessage implements Serializable
{
    private String id;
    private String title;
    private String body;
    private String buttonTitle;
    private String confirmationNotice;

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getBody()
    {
        return body;
    }

    public String getButtonTitle()
    {
        return buttonTitle;
    }

    public String getConfirmationNotice()
    {
        return confirmationNotice;
    }
}
