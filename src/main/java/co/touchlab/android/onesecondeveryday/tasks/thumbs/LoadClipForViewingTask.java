/*
 * Copies a day's recorded clip out of the timeline folder into the app's external "Clips" folder,
 * so it can be viewed from there. runFSOperation does the copy and keeps the result in clipFile.
 * onComplete then posts the task itself on the event bus, so subscribers read clipFile from the
 * event. clipFile stays null when the timeline has no clip.mp4 for that clip id.
 */
package co.touchlab.android.onesecondeveryday.tasks.thumbs;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Clip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadClipForViewingTask extends AbstractFSTask
{
	public static final String CLIP_PREFIX = "clip_";
    private final Timeline timeline;
    private final Clip clip;

	/**
	 * Null until runFSOperation has run, and still null afterwards if the source clip was missing.
	 */
	public File clipFile;

    public LoadClipForViewingTask(Timeline timeline, Clip clip)
    {
        this.timeline = timeline;
        this.clip = clip;
    }

	@Override
	protected void runFSOperation(Context context) throws Throwable
	{
		File saveFolder = context.getExternalFilesDir("Clips");
        clipFile = saveClipFile(saveFolder, timeline, clip);
	}

    /**
     * The source is timeline.directoryPath/clipId/clip.mp4 and the copy is
     * saveFolder/clip_<clipId>.mp4, which is overwritten if present. If the source is absent,
     * nothing is written and null is returned.
     */
    public static File saveClipFile(File saveFolder, Timeline timeline, Clip clip) throws IOException {
        File todayFile = new File(timeline.directoryPath + File.separator + clip.getClipId() + File.separator + "clip.mp4");

        File clipFile = null;
        if(todayFile.exists()){
            InputStream inputStream = new FileInputStream(todayFile);
            // The nested finally blocks close both streams even when opening the output or copying
            // throws, and the IOException still propagates to the caller.
            try {
                clipFile = new File(saveFolder, CLIP_PREFIX + clip.getClipId() + ".mp4");
                // Creates saveFolder if it does not exist yet, so opening the output stream does
                // not fail on a missing directory.
                clipFile.getParentFile().mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(clipFile);
                try {
                    IOUtils.copy(inputStream, fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }
            } finally {
                inputStream.close();
            }
        }

        return clipFile;
    }

	@Override
	protected void onComplete(Context context)
	{
		EventBusExt.getDefault().post(this);
	}

	@Override
	protected boolean handleError(Context context, Throwable error)
	{
		// Every failure is reported to Crashlytics.
		Crashlytics.logException(error);
		return true;
	}
}
