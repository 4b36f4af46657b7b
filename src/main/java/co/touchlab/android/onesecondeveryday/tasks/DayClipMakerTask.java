/*
 * Makes the clip for one calendar day of a timeline, handing the cutting and storage work to a
 * ClipMaker. The day string from DayHelper serves as both the file name and the task id. After the
 * base completion, it records the day as the latest clip time and logs analytics.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;

import java.io.File;

public class DayClipMakerTask extends AbstractClipMakerTask
{

    /*
     * Members
     */
    private final Day day;
    private ClipMaker clipMaker;


    /*
     * CONSTRUCTORS
     */
    protected DayClipMakerTask(
            Timeline timeline,
            Day day,
            ClipMaker clipMaker)
    {
        super(timeline);

        /*
         * Initialize
         */
        this.day = day;
        this.clipMaker = clipMaker;
    }

    /*
     * OVERRIDES
     */
    @Override
    protected void doFSStuff(File fileStorageLocation) throws Exception
    {
        clipMaker.doFSStuff(fileStorageLocation);
    }

    @Override
    protected String makeFileName()
    {
        return makeFileName(day);
    }

    /**
     * Being static, this lets other code work out a day's file name without creating a task.
     */
    public static String makeFileName(Day day)
    {
        return DayHelper.fromDay(day);
    }

    @Override
    public String getId()
    {
        return DayHelper.fromDay(day);
    }

    @Override
    public void cutVideo(Context context, File targetFile) throws Exception
    {
        clipMaker.cutVideo(context, targetFile);
    }

    public Day getDay()
    {
        return day;
    }

    @Override
    protected void onComplete(Context context)
    {
        super.onComplete(context);

        // Save last clip time
        AppPreferences.getInstance(context).setLatestClipTime(day);

        // New event
        FlurryHelper.logSnippet(Timeline.Type.Calendar, context.getResources().getConfiguration().orientation);

        // Log
        if(clipMaker.getClipLength() == Constants.SUPER_SECOND)
        {
            FlurryHelper.logSuperSecondCreated();
        }
    }

}
