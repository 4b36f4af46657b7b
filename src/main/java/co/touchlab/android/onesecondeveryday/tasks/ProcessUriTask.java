/*
 * Resolves a content Uri to an absolute file path with FileUtils.getAbsolutePathFromUri, then
 * posts itself on the event bus so listeners can read path.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;
import android.net.Uri;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.util.FileUtils;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.Task;

import com.crashlytics.android.Crashlytics;

public class ProcessUriTask extends Task
{
    public String path;
    private Uri contentUri;

    public ProcessUriTask(Uri contentUri)
    {
        this.contentUri = contentUri;
    }

    @Override
    protected void run(Context context) throws Throwable {
        path = FileUtils.getAbsolutePathFromUri(context, contentUri);
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        // On failure, path is cleared to null as the signal to listeners; the Crashlytics report
        // carries a fixed message and neither the Uri nor the cause.
        path = null;
        TouchlabLog.d(getClass(), "Couldn't get source from URI " + contentUri.toString());
        Crashlytics.logException(new Throwable("Uri processing error"));
        return true;
    }

    @Override
    protected void onComplete(Context context) {
        EventBusExt.getDefault().post(ProcessUriTask.this);
    }
}
