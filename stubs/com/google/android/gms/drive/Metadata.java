// Stand-in for Google Play services' Drive Metadata: a small working replacement written from its callers.
// A snapshot of one item of the local Drive store; the size is the true size of the stored contents.
package com.google.android.gms.drive;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class Metadata
{
    private final DriveId driveId;
    private final String title;
    private final boolean folder;
    private final long created;
    private final long modified;
    private final long fileSize;

    Metadata(DriveId driveId, String title, boolean folder, long created, long modified, long fileSize)
    {
        this.driveId = driveId;
        this.title = title;
        this.folder = folder;
        this.created = created;
        this.modified = modified;
        this.fileSize = fileSize;
    }

    public DriveId getDriveId()
    {
        return driveId;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isFolder()
    {
        return folder;
    }

    public Date getCreatedDate()
    {
        return new Date(created);
    }

    public Date getModifiedDate()
    {
        return new Date(modified);
    }

    public long getFileSize()
    {
        return fileSize;
    }

    /** The stand-in keeps no custom properties, so this is always empty. */
    public Map<String, String> getCustomProperties()
    {
        return Collections.emptyMap();
    }
}
