// Stand-in for Google Play services' Drive DriveId: a small working replacement written from its callers.
// It names one item of the local Drive store (see LocalDriveStore). It is Serializable and Gson-safe (one plain
// field), and encodeToString() gives a file-name-safe string that decodeFromString() reads back.
package com.google.android.gms.drive;

import java.io.Serializable;

public class DriveId implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String PREFIX = "DriveId-";

    private String id;

    DriveId(String id)
    {
        this.id = id;
    }

    public static DriveId decodeFromString(String encoded)
    {
        if (encoded == null || !encoded.startsWith(PREFIX) || encoded.length() == PREFIX.length())
        {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString()
    {
        return PREFIX + id;
    }

    public String getResourceId()
    {
        return id;
    }

    public DriveFolder asDriveFolder()
    {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile()
    {
        return new DriveFile(this);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DriveId && id.equals(((DriveId) o).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return encodeToString();
    }
}
