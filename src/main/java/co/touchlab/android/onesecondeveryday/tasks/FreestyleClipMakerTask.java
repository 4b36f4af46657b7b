/*
 * Freestyle variant of AbstractClipMakerTask that hands the actual clip work to a ClipMaker
 * strategy, such as the image-and-text makers, and names the output by the freestyle clip's id.
 * Both doFSStuff and cutVideo forward to the ClipMaker. On completion the base class's completion
 * runs first, and then analytics events are logged.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;

import java.io.File;

public class FreestyleClipMakerTask extends AbstractClipMakerTask
{
    private final FreestyleClip clip;

    private AbstractClipMakerTask.ClipMaker clipMaker;

    protected FreestyleClipMakerTask(Timeline mTimeline, FreestyleClip clip, AbstractClipMakerTask.ClipMaker clipMaker) {
        super(mTimeline);
        this.clip = clip;
        this.clipMaker = clipMaker;
    }

    @Override
    protected void doFSStuff(File folder) throws Exception {
        clipMaker.doFSStuff(folder);
    }

    @Override
    protected String makeFileName() {
        return clip.getClipId();
    }

    @Override
    public String getId() {
        return clip.getClipId();
    }

    @Override
    public void cutVideo(Context context, File clipFile) throws Exception {
        clipMaker.cutVideo(context, clipFile);
    }

    @Override
    protected void onComplete(Context context) {
        super.onComplete(context);

        FlurryHelper.logSnippet(Timeline.Type.Freestyle, context.getResources().getConfiguration().orientation);

        // This second analytics event fires only when the maker's length equals
        // Constants.SUPER_SECOND; both image-and-text makers return 1000.
        if (clipMaker.getClipLength() == Constants.SUPER_SECOND)
        {
            FlurryHelper.logSuperSecondCreated();
        }
    }

    public FreestyleClip getFreestyleClip()
    {
        return clip;
    }
}
