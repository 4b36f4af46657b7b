/*
 * Extracts frames at given times from a local video in the background, scales them to 128 by 72,
 * and posts each one on the event bus tagged with its source file. These tasks run on a dedicated
 * queue named thumbs. startTask first flags every thumbs task the queue reports as cancelled, so
 * older requests stop before their next frame.
 */
package co.touchlab.android.onesecondeveryday.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import co.touchlab.android.onesecondeveryday.helper.ThumbnailHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimelineThumbsTask extends Task{

    private final File file;
    private final List<Long> timestamps;
    /**
     * Set by cancel from another thread and read between frames, so an atomic flag is used.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public TimelineThumbsTask(File file, List<Long> timestamps) {
        this.file = file;
        this.timestamps = timestamps;
    }

    public static void cancelTask(Context ctx) {
        TaskQueue thumbsqueue = thumbTaskQueue(ctx);
        thumbsqueue.query(new BaseTaskQueue.QueueQuery() {
            @Override
            public void query(BaseTaskQueue queue, Task task) {
                if(task instanceof TimelineThumbsTask) {
                    ((TimelineThumbsTask) task).cancel();
                }
            }
        });
    }

    public static void startTask(Context ctx, Task task) {
        // Cancelling first makes older tasks end at their next frame check instead of extracting
        // all their remaining frames.
        cancelTask(ctx);

        TaskQueue thumbsqueue = thumbTaskQueue(ctx);
        thumbsqueue.execute(task);
    }

    private static TaskQueue thumbTaskQueue(Context ctx) {
        return TaskQueue.loadQueue(ctx, "thumbs");
    }

    public void cancel() {
        cancelled.set(true);
    }

    @Override
    protected void run(Context context) throws Throwable {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(file));

            for (Long timestamp : timestamps) {
                // Checked before each frame, so a cancel stops work between frames but never in
                // the middle of one.
                if(cancelled.get()) {
                    return;
                }
                // Milliseconds times 1000 give the retriever's microseconds. A 1500 ms entry asks
                // for 1500000 µs, and CLOSEST_SYNC returns the sync frame nearest that time.
                Bitmap bitmap = retriever.getFrameAtTime(timestamp * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if(bitmap == null) {
                    // No platform decoder gave the frame: ffmpeg extracts it.
                    bitmap = ThumbnailHelper.getVideoThumbnail(context, file.getPath(), timestamp * 1000);
                }
                // Fixed 128 by 72 output, whatever the video's aspect ratio.
                Bitmap scaledBitmap =  Bitmap.createScaledBitmap(bitmap, 128, 72, false);
                // Each frame is posted as soon as it is ready, so receivers get thumbs one at a
                // time.
                EventBusExt.getDefault().post(new Thumb(scaledBitmap, file));
            }
        } finally {
            // The retriever is released on success, on cancel and on error.
            retriever.release();
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        // Failures are logged locally and reported to Crashlytics.
        TouchlabLog.e(TimelineThumbsTask.class, "Failed creating thumbs", e);
        Crashlytics.logException(e);
        return true;
    }

    /**
     * Event payload; source lets receivers drop thumbs that belong to another video.
     */
    public static class Thumb {
        public final Bitmap thumb;
        public final File source;

        public Thumb(Bitmap thumb, File source) {
            this.thumb = thumb;
            this.source = source;
        }
    }
}
