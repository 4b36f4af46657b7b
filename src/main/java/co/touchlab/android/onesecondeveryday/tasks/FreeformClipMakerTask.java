package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.tasks.data.FreeFormClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import java.io.File;

public class FreeformClipMakerTask extends AbstractClipMakerTask
{
    private final FreeFormClip clip;
    private ClipMaker clipMaker;

    /**
     * The clip id serves as both the output file name and the task id. The folder work and the cut
     * come from the given ClipMaker.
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
    protected void doFSStuff(File folder) throws Exception
    {
        clipMaker.doFSStuff(folder);
    }

    @Override
    public void cutVideo(Context context, File clipFile) throws Exception
    {
        clipMaker.cutVideo(context, clipFile);
    }
}
