// Stand-in for Google Play services' Drive CompletionEvent: a small working replacement written from its callers.
// The local store finishes every action at once and sends no events; this only gives the type its fields.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public final class CompletionEvent
{
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;
    public static final int STATUS_CONFLICT = 2;
    public static final int STATUS_CANCELED = 3;

    private final DriveId driveId;
    private final int status;

    public CompletionEvent(DriveId driveId, int status)
    {
        this.driveId = driveId;
        this.status = status;
    }

    public DriveId getDriveId()
    {
        return driveId;
    }

    public int getStatus()
    {
        return status;
    }

    public void dismiss()
    {
    }
}
