package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.tasks.data.FreeFormClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

public class FreeformClipMakerTask extends AbstractClipMakerTask
{
    private final FreeFormClip clip;
    private ClipMaker clipMaker;

    /**
     * The clip id serves as both the output file name and the task id. The ffmpeg command comes
     * from the given ClipMaker.
     */
    public FreeformClipMakerTask(
            Timeline timeline,
            FreeFormClip clip,
            ClipMaker clipMaker)
    {
        super(timeline);
        this.clip = clip;
        this.clipMaker = clipMaker;
    }

    @Override
    protected String makeFileName()
    {
        return clip.getClipId();
    }

    @Override
    public String getId()
    {
        return clip.getClipId();
    }

    @Override
    public String callFfmpeg(Context context) throws Exception
    {
        return clipMaker.callFfmpeg(context);
    }
}
