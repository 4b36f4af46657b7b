package co.touchlab.android.onesecondeveryday.tasks.data;

import android.content.res.Resources;

import com.google.android.gms.drive.DriveId;

import java.io.Serializable;
import java.util.Locale;

/**
 * One timeline, kept as one folder: locally a directory under the app folder, remotely a Drive
 * folder. The folder name is the title with a type prefix: "time_cc_" for a calendar timeline,
 * "time_ff_" for a freestyle one. A title without a known prefix is kept as it is.
 * Equality is by folder name, so a local timeline (path, no DriveId) matches its remote twin
 * (DriveId, no path). The DriveId travels in intents in its encoded string form.
 */
public class Timeline implements Serializable
{
    public enum Type
    {
        Calendar, Freestyle
    }

    public static final String PREFIX_CALENDAR = "time_cc_";
    public static final String PREFIX_FREESTYLE = "time_ff_";

    /** Absolute local folder path, or null for a timeline that has no local folder yet. */
    public String directoryPath;
    public long lastAccessed;

    private String title;
    private Type type;
    private String encodedDriveId;
    private transient DriveId driveId;
    private int clipCount;

    public Timeline(DriveId driveId, String folderTitle, long lastAccessed, Type type)
    {
        this.driveId = driveId;
        this.encodedDriveId = driveId == null ? null : driveId.encodeToString();
        this.title = folderTitle;
        this.lastAccessed = lastAccessed;
        this.type = type;
    }

    public Timeline(String directoryPath, String folderTitle, long lastAccessed, Type type)
    {
        this.directoryPath = directoryPath;
        this.title = folderTitle;
        this.lastAccessed = lastAccessed;
        this.type = type;
    }

    public static String addPrefix(String displayTitle, Type type)
    {
        if (type == null)
        {
            return displayTitle;
        }
        return (type == Type.Calendar ? PREFIX_CALENDAR : PREFIX_FREESTYLE) + displayTitle;
    }

    /**
     * The type named by a folder's prefix, or null when it has none.
     */
    public static Type typeParse(String folderTitle)
    {
        if (folderTitle != null && folderTitle.startsWith(PREFIX_CALENDAR))
        {
            return Type.Calendar;
        }
        if (folderTitle != null && folderTitle.startsWith(PREFIX_FREESTYLE))
        {
            return Type.Freestyle;
        }
        return null;
    }

    /**
     * The folder name without its type prefix; "time_cc_My Life" gives "My Life".
     */
    public static String getReadableName(String folderTitle)
    {
        if (typeParse(folderTitle) == null)
        {
            return folderTitle;
        }
        return folderTitle.substring(PREFIX_CALENDAR.length());
    }

    /** The folder name, prefix included. */
    public String getTitle()
    {
        return title;
    }

    /**
     * Takes the name the user sees and stores it with the prefix of the current type, so set the
     * type first.
     */
    public void setTitle(String displayTitle)
    {
        title = addPrefix(displayTitle, type);
    }

    public String getDisplayTitle()
    {
        return getReadableName(title);
    }

    public String getDirectoryPath()
    {
        return directoryPath;
    }

    public DriveId getDriveId()
    {
        if (driveId == null && encodedDriveId != null)
        {
            driveId = DriveId.decodeFromString(encodedDriveId);
        }
        return driveId;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * Changes the type and moves an already set title to the new prefix.
     */
    public void setType(Type type)
    {
        String displayTitle = getDisplayTitle();
        this.type = type;
        if (displayTitle != null)
        {
            setTitle(displayTitle);
        }
    }

    public int getClipCount()
    {
        return clipCount;
    }

    public void setClipCount(int clipCount)
    {
        this.clipCount = clipCount;
    }

    public String getFormattedClipCount(Resources res)
    {
        return String.format(Locale.getDefault(), clipCount == 1 ? "%d clip" : "%d clips", clipCount);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Timeline))
        {
            return false;
        }
        String otherTitle = ((Timeline) o).title;
        return title == null ? otherTitle == null : title.equals(otherTitle);
    }

    @Override
    public int hashCode()
    {
        return title == null ? 0 : title.hashCode();
    }
}
