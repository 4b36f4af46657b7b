/*
 * Fills in one calendar day from its folder on disk. The folder name is parsed into a Day, the
 * folder's entries set hasClip and hasThumb by file-name prefix, and the application's
 * InMemoryMediaCache sets hasImages and hasVideos for that day. The result is stored both in the
 * public day field and on the DayShell, and the task then posts itself on the event bus.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.InMemoryMediaCache;
import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.io.File;

public class LoadCalendarDayDetailTask extends AbstractFSTask
{
    public Day day;
    private final DayShell dayShell;

    public LoadCalendarDayDetailTask(DayShell dayShell)
    {
        this.dayShell = dayShell;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable {
        File clipFolder = dayShell.localFolder;
        day = DayHelper.fromString(clipFolder.getName());

        // listFiles returns null when the folder is missing or cannot be read; in that case the
        // clip and thumb flags stay as DayHelper set them.
        File[] dayFiles = clipFolder.listFiles();
        if(dayFiles != null){
            for (File f : dayFiles)
            {
                if(f.getName().startsWith("clip"))
                    day.hasClip = true;
                if(f.getName().startsWith("thumb"))
                    day.hasThumb = true;
            }
        }
        // The folder name must be all digits; otherwise parseInt throws NumberFormatException and
        // the cache lookups never run.
        int dayInt = Integer.parseInt(clipFolder.getName());
        InMemoryMediaCache mediaCache = ((OseApplication)context.getApplicationContext()).getMediaCache();
        day.hasImages = mediaCache.hasImage(dayInt);
        day.hasVideos = mediaCache.hasVideo(dayInt);

        dayShell.dayLoaded = day;

    }

    @Override
    protected void onComplete(Context context) {
        EventBusExt.getDefault().post(LoadCalendarDayDetailTask.this);
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        return false;
    }
}
