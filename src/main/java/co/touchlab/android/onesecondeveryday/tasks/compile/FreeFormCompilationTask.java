/*
 * Compiles a timeline's videos in the order given by a free-form sequence. The title is built once
 * in the constructor and reused by both getTitle and combineVideos.
 */
package co.touchlab.android.onesecondeveryday.tasks.compile;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.data.FreeFormSequence;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Date;

public class FreeFormCompilationTask extends AbstractCompilationTask
{
    private FreeFormSequence sequence;
    private String title;

    public FreeFormCompilationTask(Context context, Timeline timeline, FreeFormSequence sequence)
    {
        super(context, timeline);
        this.sequence = sequence;
        // The current epoch milliseconds are appended straight to the display title with no
        // separator. For example, "Trip" at 1400000000000 gives "Trip1400000000000".
        this.title = timeline.getDisplayTitle() + new Date().getTime();
    }

    @Override
    protected String getTitle()
    {
        return title;
    }

    @Override
    protected Compilation combineVideos(Context context, GoogleApiClient googleApiClient, Timeline timeline) throws Throwable
    {
        return CompileVideos.combineFreeFormVideos(context, googleApiClient, timeline, sequence, title);
    }
}
