/*
 * Generates a placeholder clip for each day after 2014.01.01 up to and including 2014.04.03, and
 * files each clip into the given timeline. For each day it builds a Day, wraps it in an
 * ImageAndTextClipTask labelled with the formatted date, and runs a DayClipMakerTask for it. It
 * runs through the Drive task machinery, but this body does not use the Drive client itself.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MakeFakeDataTask extends AbstractDriveTask
{

    private final Timeline timeline;

    public MakeFakeDataTask(Timeline timeline){
        this.timeline = timeline;
    }

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient googleApiClient) throws Throwable
    {

        GregorianCalendar gcal = new GregorianCalendar();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

        Date start = sdf.parse("2014.1.01");
        Date end = sdf.parse("2014.4.03");

        gcal.setTime(start);

        // The date advances before it is used, so the first clip is for 2014.01.02. When the loop
        // starts from 2014.04.02, that day is still before the end, so 2014.04.03 is generated
        // last.
        while(gcal.getTime().before(end))
        {
            gcal.add(Calendar.DAY_OF_YEAR,1);

            int d = gcal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so January reaches Day as 0.
            int m = gcal.get(Calendar.MONTH);
            int y = gcal.get(Calendar.YEAR);

            Day day = new Day(y, m, d);
            ImageAndTextClipTask imageAndTextClipTask = new ImageAndTextClipTask(day.toString(), null, DayHelper.getPrettyDateStringNoComma(day), 0);
            AbstractClipMakerTask.runTask(context, new DayClipMakerTask(timeline, day, imageAndTextClipTask));
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        return false;
    }

    public static void main(String[] args) throws ParseException
    {
    }
}
