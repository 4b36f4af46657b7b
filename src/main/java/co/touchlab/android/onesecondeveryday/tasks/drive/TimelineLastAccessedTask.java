package co.touchlab.android.onesecondeveryday.tasks.drive;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records that a timeline was opened: its folder gets the "lastAccessed" marker that
 * AbstractFSTask.findTimelines reads back (the timeline list sorts on it), and the timeline
 * becomes the one MainActivity selects next. Posts this task on success and an ErrorEvent when
 * the timeline folder is gone.
 */
public class TimelineLastAccessedTask extends AbstractFSTask {
    private final Timeline timeline;
    private final long millis;

    public TimelineLastAccessedTask(Timeline timeline, long millis) {
        this.timeline = timeline;
        this.millis = millis;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable {
        if(timeline.getDirectoryPath() == null || !new File(timeline.getDirectoryPath()).isDirectory()) {
            throw new FileNotFoundException("Timeline folder not found: " + timeline.getDisplayTitle());
        }
        timeline.lastAccessed = millis;
        FileCustomPropertiesManager.updateProperty(new File(timeline.getDirectoryPath()), "lastAccessed", String.valueOf(millis));
        AppPreferences.getInstance(context).setLastTimelineName(timeline.getTitle());
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        TouchlabLog.e(getClass(), e);
        EventBusExt.getDefault().post(new ErrorEvent(e.getMessage() != null ? e.getMessage() : e.toString()));
        return false;
    }

    @Override
    protected void onComplete(Context context) {
        EventBusExt.getDefault().post(this);
    }
}
