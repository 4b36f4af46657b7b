// Stand-in for Google Play services' Drive FileUploadPreferences: a small working replacement written from its
// callers. It only holds the upload network type (the local store uploads nothing).
package com.google.android.gms.drive;

public class FileUploadPreferences
{
    private int networkType = 1;

    FileUploadPreferences()
    {
    }

    public int getNetworkTypePreference()
    {
        return networkType;
    }

    public void setNetworkTypePreference(int networkType)
    {
        this.networkType = networkType;
    }
}
