/*
 * Compiles a freestyle sequence into a video. The constructor builds the title from the timeline's
 * display title plus the current time. combineVideos sets each clip's creation date, logs the
 * start, and delegates to CompileVideos.combineVideos with the freestyle flag, so no captions are
 * drawn. onComplete logs success using the clip count saved earlier.
 */
package co.touchlab.android.onesecondeveryday.tasks.compile;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FreestyleCompilationTask extends AbstractCompilationTask
{


    private FreestyleSequence sequence;
    public Timeline timeline;
    private String title;


    private int count;

    public FreestyleCompilationTask(Context c, Timeline timeline, FreestyleSequence sequence)
    {
        super(c, timeline);
        this.sequence = sequence;
        this.timeline = timeline;

        // The leading space separates the time from the title; hh is the 12-hour clock with no
        // AM/PM marker.
        SimpleDateFormat sdf2 = new SimpleDateFormat(" MMM-dd hhmmss");

        String dateFormat = sdf2.format(new Date());

        title = timeline.getDisplayTitle() + dateFormat;
    }

    @Override
    protected String getTitle()
    {
        return title;
    }

    @Override
    protected Compilation combineVideos(Context context, Timeline timeline) throws Throwable
    {
        List<FreestyleClip> freestyleClips = sequence.getSequence();

        for(FreestyleClip freestyleClip : freestyleClips)
        {
            File clipFolder = new File(timeline.getDirectoryPath(), freestyleClip.getClipId());
            File clipFile = new File(clipFolder, "clip.mp4");

            // A stored property is preferred over the file's modification time. A non-numeric
            // value makes parseLong throw, and the exception propagates. If neither source exists,
            // the clip's date is left as it was.
            String fileCreationDateString = FileCustomPropertiesManager.getProperty(clipFolder, "freestyle_clip_date");

            if(fileCreationDateString != null)
            {
                freestyleClip.setCreationDate(Long.parseLong(fileCreationDateString));
            }
            else if(clipFile.exists())
            {
                freestyleClip.setCreationDate(clipFile.lastModified());
            }
        }
        // Stored so that onComplete can report how many clips were compiled.
        count = freestyleClips.size();

        if (!freestyleClips.isEmpty())
        {
            FlurryHelper.logCompilationStart(FlurryHelper.CompilationType.Freestyle, count);
        }
        // An empty sequence skips the start log, and CompileVideos then throws
        // EmptyCompilationException.
        return CompileVideos.combineVideos(context, timeline, freestyleClips, title, true);
    }

    @Override
    protected void onComplete(Context context)
    {
        // Success is logged only when status is 0; the superclass handling still runs in every
        // case.
        if (status == 0)
        {
            FlurryHelper.logCompilationSuccess(FlurryHelper.CompilationType.Freestyle, count);
        }

        super.onComplete(context);
    }






}
