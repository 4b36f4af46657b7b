/*
 * Turns a recorded video and audio pair into a day's clip in a timeline. The two files are muxed
 * into one .mp4 beside the video, a thumbnail is taken from its frame at time 0, and both are
 * saved into the day's folder through AbstractClipMakerTask.saveClipAndThumbnail. The temporary
 * and input files are then deleted and success is set. Any failure is logged, reported to
 * Crashlytics and leaves success false.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import co.touchlab.android.onesecondeveryday.ffmpeg.Imager;
import co.touchlab.android.onesecondeveryday.helper.ThumbnailHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.CompileVideos;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class SaveQuickVideoTask extends AbstractFSTask
{
    private final Timeline timeline;
    private final File videoFile;
    private final File audioFile;
    public final Day day;
    public boolean success;

    public SaveQuickVideoTask(Timeline timeline, Day day, File videoFile, File audioFile)
    {
        this.timeline = timeline;
        this.day = day;
        this.videoFile = videoFile;
        this.audioFile = audioFile;
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        TouchlabLog.e(SaveQuickVideoTask.class, "Failed quick video", e);
        Crashlytics.logException(e);
        this.success = false;
        return true;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable {
        Thread.sleep(1000);
        // The name joins a fixed prefix with the current millis, e.g. quicksaveaaa_<millis>.mp4,
        // and the file goes in the same folder as videoFile.
        File newFile = new File(videoFile.getParentFile(),"quicksave" + "aaa" + "_" + System.currentTimeMillis() + ".mp4");
        CompileVideos.makeMp4(videoFile, audioFile, newFile);
        AbstractClipMakerTask.copyDebug(newFile, newFile.getName());
        Bitmap frame = ThumbnailHelper.getVideoThumbnail(context, newFile.getPath(), 0);
        // The thumbnail sits next to the mp4 with .jpg appended to its full name, e.g.
        // quicksaveaaa_<millis>.mp4.jpg.
        File thumbFile = new File(newFile.getParentFile(), newFile.getName()+".jpg");
        Imager.saveBitmapToFile(frame, thumbFile.getPath());
        File timelineFolder = new File(timeline.getDirectoryPath());
        // The day folder is named by DayClipMakerTask.makeFileName and created if absent, so quick
        // saves land in the same folder that day clips use.
        File clipFolder = findOrCreateFolder(timelineFolder, DayClipMakerTask.makeFileName(day));
        AbstractClipMakerTask.saveClipAndThumbnail(newFile, thumbFile, clipFolder, timeline);

        // Deletion comes only after saving and is skipped entirely if any earlier step throws,
        // which leaves the inputs on disk.
        thumbFile.delete();
        videoFile.delete();
        audioFile.delete();
        newFile.delete();
        this.success = true;
    }

    @Override
    protected void onComplete(Context context) {
        EventBusExt.getDefault().post(this);
    }
}
