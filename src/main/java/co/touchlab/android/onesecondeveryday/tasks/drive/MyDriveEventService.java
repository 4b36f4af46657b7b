/*
 * Receives Google Drive completion events and logs each one with its DriveId and resource id.
 * Failed, canceled and conflicted outcomes are reported to Crashlytics as non-fatal exceptions
 * with a matching message prefix. Every event is dismissed after handling, whatever its status.
 */
package co.touchlab.android.onesecondeveryday.tasks.drive;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;

public class MyDriveEventService extends DriveEventService
{
    @Override
    public void onCompletion(CompletionEvent event) {
        DriveId driveId = event.getDriveId();
        TouchlabLog.d(getClass(), "Action completed with status: " + event.getStatus() +
                ", DriveId: " + driveId.encodeToString() + ", ResourceId: " + driveId.getResourceId());

        // A successful event skips this block and gets only the debug log; any status other than
        // the three checked below is also left at the debug log.
        if (event.getStatus() != CompletionEvent.STATUS_SUCCESS)
        {
            if (event.getStatus() == CompletionEvent.STATUS_FAILURE)
            {
                TouchlabLog.e(getClass(), "Drive upload failure for file with id: " + driveId.encodeToString());
                // The exception is built only to carry the message to Crashlytics; it is logged,
                // never thrown.
                Crashlytics.logException(new DriveFailedException("Failed to upload: " + driveId));
            }
            else if (event.getStatus() == CompletionEvent.STATUS_CANCELED)
            {
                TouchlabLog.e(getClass(), "Drive upload canceled for file with id: " + driveId.encodeToString());
                Crashlytics.logException(new DriveFailedException("Canceled upload: " + driveId));
            }
            else if (event.getStatus() == CompletionEvent.STATUS_CONFLICT)
            {
                TouchlabLog.e(getClass(), "Drive upload conflict for file with id: " + driveId.encodeToString());
                Crashlytics.logException(new DriveFailedException("Conflicted upload: " + driveId));
            }
        }

        // We must dispose the completion events.
        event.dismiss();
    }


    /**
     * Gives the Crashlytics reports from this service their own exception type, carrying the given
     * message.
     */
    private class DriveFailedException extends Exception
    {
        public DriveFailedException(String detailMessage)
        {
            super(detailMessage);
        }

    }
}
