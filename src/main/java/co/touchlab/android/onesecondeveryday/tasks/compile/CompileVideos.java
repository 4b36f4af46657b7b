/*
 * Builds one compilation video from a list of clips and saves it as a Compilation. combineVideos
 * chooses between two paths based on a preference. The native path (nativeCompile, then writeFile
 * for each file) decodes each clip's frames and audio, draws an optional caption on each frame,
 * and feeds everything into one video encoder and one audio encoder. makeMp4 then muxes the two
 * raw streams into an MP4. The other path copies the clips into a temporary folder and passes
 * them, with their captions, to FfmpegCompilationHelper through generateCompiledVideo. Both paths
 * append a composition end file after the clips, and both report progress through an ongoing
 * notification and an event-bus post.
 */
package co.touchlab.android.onesecondeveryday.tasks.compile;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.events.HighResFailureEvent;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.helper.CompilationsManager;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Clip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.thumbs.LoadClipForViewingTask;
import co.touchlab.android.onesecondeveryday.video.AudioEncoder;
import co.touchlab.android.onesecondeveryday.video.BlockingVideoBitmapPipeline;
import co.touchlab.android.onesecondeveryday.video.ExtractFramesHardwareTask;
import co.touchlab.android.onesecondeveryday.video.VideoEncoder;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.coremedia.iso.boxes.Container;
import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CompileVideos
{
    /**
     * The same id is used by notify and cancel, so each progress update replaces the previous
     * notification and clearNativeNotification removes it.
     */
    public static final int NOTIFICATION_ID = 77288723;

    /**
     * Receives every frame extracted from a file; the implementations in nativeCompile act only on
     * the first call for each file.
     */
    private interface NotificationUpdate
    {
        void update(Bitmap bitmap);
    }

    /**
     * Returns null when no video file was produced. IOExceptions from the native path and any
     * Exception from the ffmpeg path are logged and end up as that null result. A RuntimeException
     * from nativeCompile, or a failure from saveCompilation, still propagates.
     */
    public static Compilation combineVideos(final Context context, final Timeline t, List<? extends Clip> rawTimeline, String compilationTitle, boolean isFreestyle) throws SQLException, IOException, EmptyCompilationException
    {
        boolean noError = false;
        final long startMillis = System.currentTimeMillis();

        // The folder is named after the start time, so each run copies its clips into a separate
        // folder.
        File compilationFolder = new File(context.getFilesDir(), "compile_"+startMillis);
        compilationFolder.mkdirs();

        Compilation compilation = null;
        File compiledVideo = null;

        if(rawTimeline.isEmpty())
            throw new EmptyCompilationException();

        if(AppPreferences.getInstance(context).useNativeProcessing())
        {
            try{
                compiledVideo = nativeCompile(context, t, rawTimeline, startMillis, compilationFolder, isFreestyle);
                noError = true;
            }catch(IOException e){
                TouchlabLog.e(CompileVideos.class, "Couldn't make video", e);
                Crashlytics.logException(e);
            }
        }
        else
        {
            CompileInfo compileInfo = new CompileInfo();
            // clipsProcessed stays -1 for this whole path, so every notification sent here shows
            // an indeterminate progress bar.
            compileInfo.clipsProcessed = -1;
            compileInfo.totalClips = rawTimeline.size();

            final ArrayList<File> filesToTest = new ArrayList<File>();

            List<String> clipTimestamps = new ArrayList<String>();

            for (Clip clip : rawTimeline)
            {
                try
                {
                    // A null result skips the clip. Any exception from copying or checking is
                    // logged and the loop moves on, so filesToTest holds only the clips that
                    // passed.
                    File clipFile = LoadClipForViewingTask.saveClipFile(compilationFolder, t, clip);

                    if (clipFile != null)
                    {
                        AbstractClipMakerTask.checkVideoBasics(clipFile);

                        filesToTest.add(clipFile);
                        // Added with its file, so a clip that fails to load takes its caption with it.
                        clipTimestamps.add(isFreestyle ? "" : clip.generateSubtitle());
                        sendNativeProgress(null, context, compileInfo, t);
                    }
                }
                catch (Exception e)
                {
                    TouchlabLog.e(CompileVideos.class, "Error with clip in calendar timeline compilation", e);
                    Crashlytics.logException(new Throwable("Error with clip in calendar timeline compilation", e));
                }
            }

            try
            {
                // generateCompiledVideo appends the end file and an empty caption to these two
                // lists.
                compiledVideo = generateCompiledVideo(context, filesToTest, clipTimestamps, t);
                noError = true;
            }
            catch (Exception e)
            {
                TouchlabLog.e(CompileVideos.class, "Couldn't make video", e);
                Crashlytics.logException(e);
            }

            // Both cleanup steps run after the catch, so the notification is cleared and the
            // copies are deleted whether or not generation succeeded.
            clearNativeNotification(context);
            AbstractFSTask.deleteFileOrFolder(compilationFolder);
        }

        // noError is checked so that a file left on disk by a failed run is never saved as a
        // compilation.
        if (compiledVideo != null && compiledVideo.exists() && noError)
        {
            compilation = CompilationsManager
                    .saveCompilation(compiledVideo, context, t, compilationTitle,
                            rawTimeline.size() + 5);
        }

        return compilation;
    }

    /**
     * Writes a raw video stream, a raw audio stream and the final MP4, all named by startMillis in
     * the external Movies folder. Each clip, then the end file, goes through writeFile into the
     * shared encoders. Audio timestamps continue from compileInfo.totalAudioTime, so the clips
     * play back to back. The encoders are finished in a finally block, and the mux runs only if
     * both finish without error.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static File nativeCompile(final Context context, final Timeline timeline, List<? extends Clip> daysInTimeline, long startMillis, File compilationFolder, boolean isFreestyle) throws IOException
    {
        File finalFile = null;
        try
        {
            File outputVideoFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "comp_" + startMillis + ".avc");
            File finalAudioFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "comp_" + startMillis + ".aac");
            finalFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "comp_" + startMillis + ".mp4");

            AppPreferences appPreferences = AppPreferences.getInstance(context);
            appPreferences.isVideoHighRes();

            final VideoEncoder videoEncoder = new VideoEncoder(outputVideoFile, appPreferences.getVideoWidth(), appPreferences.getVideoHeight());
            final AudioEncoder audioEncoder = new AudioEncoder(finalAudioFile);

            final CompileInfo compileInfo = new CompileInfo();
            // Set to false by either failed finish below; the IOException is then thrown only
            // after both encoders have had a chance to finish.
            boolean encodersFinished = true;

            try
            {
                videoEncoder.init();
                audioEncoder.init();

                // All bitmaps for every file go through this one pipeline. endQueue is called only
                // after the last file has been posted and before the finally block finishes the
                // encoders.
                BlockingVideoBitmapPipeline videoBitmapPipeline = new BlockingVideoBitmapPipeline(videoEncoder);

                List<File> urlsToTest = new ArrayList<File>();

                File compEndFile = Ffmpeg.getInstance(context).getCompositionEndFile(appPreferences.getVideoSize());
                urlsToTest.add(compEndFile);
                // The end file is counted, so progress reaches the total only after it is written.
                // For example, 10 clips give totalClips 11, and clipsProcessed starts at 0.
                compileInfo.totalClips = daysInTimeline.size() + urlsToTest.size();

                Typeface tf = Typeface.createFromFile(Ffmpeg.getInstance(context).getFontFile());

                final Paint paint = new Paint();
                paint.setTypeface(tf);
                paint.setColor(context.getResources().getColor(R.color.overlay_font_color));
                paint.setAntiAlias(true);

                for (Clip clip : daysInTimeline)
                {
                    // A one-element array lets the anonymous callback clear the flag, so only the
                    // first frame of each clip is shown as the notification preview.
                    final boolean[] first = {true};
                    File videoFile = null;
                    try
                    {
                        //Make sure the clip folder exists.
                        AbstractFSTask.generateOrFindClipFolder(timeline, clip);

                        videoFile = LoadClipForViewingTask.saveClipFile(compilationFolder, timeline, clip);
                        if (videoFile != null)
                        {
                            writeFile(context, videoBitmapPipeline, audioEncoder, compileInfo, videoFile, new NotificationUpdate()
                            {
                                @Override
                                public void update(Bitmap bitmap)
                                {
                                    if (first[0])
                                    {
                                        sendNativeProgress(bitmap, context, compileInfo, timeline);
                                        first[0] = false;
                                    }
                                }
                            }, clip, paint, isFreestyle);

                            // The count rises only when the file was copied and writeFile returned
                            // normally.
                            compileInfo.clipsProcessed = compileInfo.clipsProcessed + 1;
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        HighResFailureEvent.handleHighResFailure(context);
                        throw new RuntimeException(e);
                    }
                    catch (Exception e)
                    {
                        TouchlabLog.w(CompileVideos.class, "Video failed: " + clip.getClipId());
                        Crashlytics.logException(e);
                    }
                    finally
                    {
                        // Each copy is deleted as soon as it has been encoded, whether or not
                        // encoding succeeded.
                        if (videoFile != null)
                        {
                            videoFile.delete();
                        }
                    }
                }

                // The end file is passed with a null clip, so writeFile draws no caption on its
                // frames.
                for (File url : urlsToTest)
                {
                    try
                    {
                        final boolean[] tryShow = {true};
                        writeFile(context, videoBitmapPipeline, audioEncoder, compileInfo, url, new NotificationUpdate()
                        {
                            @Override
                            public void update(Bitmap bitmap)
                            {
                                if (tryShow[0])
                                {
                                    sendNativeProgress(bitmap, context, compileInfo, timeline);
                                    tryShow[0] = false;
                                }
                            }
                        }, null, paint, isFreestyle);
                        compileInfo.clipsProcessed = compileInfo.clipsProcessed + 1;
                    }
                    catch (Exception e)
                    {
                        TouchlabLog.w(CompileVideos.class, "Video failed: " + url.getPath());
                        Crashlytics.logException(e);
                    }
                }

                videoBitmapPipeline.endQueue();
            }
            finally
            {
                try
                {
                    // Both encoders are given the same end time, the audio position reached after
                    // the last file.
                    videoEncoder.finish(compileInfo.totalAudioTime);
                }
                catch (Exception e)
                {
                    encodersFinished = false;
                    TouchlabLog.e(CompileVideos.class, "Video encoder failed to finish", e);
                    Crashlytics.logException(e);
                }
                try
                {
                    audioEncoder.finish(compileInfo.totalAudioTime);
                }
                catch (Exception e)
                {
                    encodersFinished = false;
                    TouchlabLog.e(CompileVideos.class, "Audio encoder failed to finish", e);
                    Crashlytics.logException(e);
                }
            }
            if (!encodersFinished)
            {
                throw new IOException("Encoder failed to finish");
            }
            // makeMp4 wraps any failure in a RuntimeException, which propagates instead of being
            // turned into a null result.
            CompileVideos.makeMp4(outputVideoFile, finalAudioFile, finalFile);

            // The raw streams are deleted only after a successful mux.
            outputVideoFile.delete();
            finalAudioFile.delete();
        }
        finally
        {
            clearNativeNotification(context);
        }
        return finalFile;
    }

    /**
     * Calculates percent as clipsProcessed * 100 / totalClips, truncated. For example, 3 of 11
     * gives 27.27, posted as 27.
     */
    public static void sendNativeProgress(Bitmap bitmap, Context context, CompileInfo compileInfo, Timeline timeline)
    {
        showNativeNotification(context, compileInfo, bitmap);

        Double percent = (double)(compileInfo.clipsProcessed * 100) / (double)compileInfo.totalClips;
        sendProgress(percent.intValue(), timeline);
    }

    /**
     * Posts to the default event bus, so any subscriber to CompileProgressEvent gets the
     * percentage together with its timeline.
     */
    public static void sendProgress(int percentComplete, Timeline timeline)
    {
        EventBusExt.getDefault().post(new CompileProgressEvent(percentComplete, timeline));
    }

    /**
     * Adds a big-picture style only when a preview frame is given. The notification is ongoing and
     * not auto-cancelled, so it stays until clearNativeNotification.
     */
    private static void showNativeNotification(Context context, CompileInfo compileInfo, Bitmap previewImage)
    {
        NotificationCompat.Builder mBuilder =
                previewImage != null ? new NotificationCompat.Builder(context)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(previewImage)) : new NotificationCompat.Builder(context);

        mBuilder.setOngoing(true)
                .setContentTitle(context.getString(R.string.compiling_a_video))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_main)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // A negative count (the ffmpeg path's -1) selects an indeterminate bar; otherwise the bar
        // shows processed out of total.
        if(compileInfo.clipsProcessed < 0)
        {
            mBuilder.setProgress(1, 1, true);
        }
        else
        {
            mBuilder.setProgress(compileInfo.totalClips, compileInfo.clipsProcessed, false);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification build = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, build);
    }

    private static void clearNativeNotification(Context context)
    {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Decodes one file completely. Video frames go through the extractor callback into the bitmap
     * pipeline. The audio is then decoded to PCM, converted to bytes, fitted by calcData and
     * pushed at the current audio position. compileInfo.frameCount and totalAudioTime carry over
     * from earlier files, so this method must be called in playback order.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void writeFile(Context context, BlockingVideoBitmapPipeline videoBitmapPipeline, AudioEncoder audioEncoder, final CompileInfo compileInfo, File videoFile,
                                  final NotificationUpdate notificationUpdate, final Clip clip, final Paint fontPaint, final boolean isFreeStyle) throws IOException
    {

        MediaExtractor sourceExtractor = new MediaExtractor();
        sourceExtractor.setDataSource(videoFile.toString());

        // A result of -1 means no audio track was found; the empty PCM array then stands in for
        // this file's audio.
        int audioTrack = AudioEncoder.selectTrack(sourceExtractor);

        AppPreferences.getInstance(context).isVideoHighRes();

        ExtractFramesHardwareTask.extractMpegFrames(context, sourceExtractor, videoFile, 0, new ExtractFramesHardwareTask.ExtractWatcher()
        {
            @Override
            public boolean extractFrame(MediaCodec.BufferInfo bufferInfo)
            {
                return true;
            }

            @Override
            public void extracted(Bitmap bitmap, int degrees)
            {
                // Captions are drawn only outside freestyle mode and only for real clips. Text
                // size is 5% of the frame height, placed 10% in from the left with its baseline
                // 90% down. For example, a 1280x720 frame gives size 36 at (128, 648).
                if (!isFreeStyle)
                {
                    if (clip != null)
                    {
                        Canvas canvas = new Canvas(bitmap);

                        fontPaint.setTextSize(bitmap.getHeight() * .05f);
                        canvas.drawText(clip.generateSubtitle(), bitmap.getWidth() * 0.1f, bitmap.getHeight() * 0.9f, fontPaint);
                    }
                }

                if (notificationUpdate != null)
                {
                    notificationUpdate.update(bitmap);
                }

                videoBitmapPipeline.postBitmap(bitmap);
                // frameCount is cumulative across all files, so the presentation time computed
                // from it below is the end of all video so far, not just this file.
                compileInfo.frameCount = compileInfo.frameCount + 1;
            }

            @Override
            public boolean allDone(MediaCodec.BufferInfo info)
            {
                return false;
            }
        });

        short[] pcm;
        if (audioTrack == -1)
        {
            pcm = new short[0];
        }
        else
        {
            pcm = AudioEncoder.decodeToMemory(videoFile, false, 0, null);
        }

        // Each 16-bit sample becomes two little-endian bytes; for example, 1000 samples give 2000
        // bytes.
        byte[] pcmData = new byte[pcm.length * 2];
        ByteBuffer.wrap(pcmData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);

        long desiredAudioEnd = VideoEncoder.computePresentationTime(compileInfo.frameCount);

        // calcData gets where the audio currently ends and where the video now ends, so this
        // segment can be sized to the video end time.
        byte[] bytes = AudioEncoder.calcData(pcmData, compileInfo.totalAudioTime, desiredAudioEnd);

        // Treats 96000 bytes as one second and gives the length in microseconds. For example,
        // 48000 bytes give 500000.
        long audioLength = (bytes.length * 1000000l) / 96000l;

        Log.w("heyo", "desiredAudioEnd: "+desiredAudioEnd+"/compileInfo.totalAudioTime: "+compileInfo.totalAudioTime+"/audioLength: "+audioLength);

        long audioEnd = compileInfo.totalAudioTime + audioLength;

        // The bytes are stamped with the old totalAudioTime before it is advanced, so each segment
        // starts where the previous one ended.
        audioEncoder.pushBytes(bytes, bytes.length, compileInfo.totalAudioTime, false);

        compileInfo.totalAudioTime = audioEnd;
    }




    /**
     * Builds a Movie from the raw video stream, adds its tracks plus the audio tracks when an
     * audio file is given, and writes the result from position 0. Any failure is rethrown as a
     * RuntimeException.
     */
    public static void makeMp4(File videoStreamFile, File audioStreamFile, File finalMovieFile)
    {

        Movie audioClip;

        Movie result = new Movie();

        try
        {
            FileDataSourceImpl vi = new FileDataSourceImpl(videoStreamFile);
            Movie videoClip = MovieCreator.build(vi);

            boolean hasAudio = audioStreamFile != null;
            FileDataSourceImpl ai = null;

            if (hasAudio)
            {
                ai = new FileDataSourceImpl(audioStreamFile);
            }

            if (hasAudio)
            {
                audioClip = MovieCreator.build(ai);
            }
            else
            {
                audioClip = null;
            }

            FileChannel fc = null;
            try
            {
                for (Track t : videoClip.getTracks())
                {
                    result.addTrack(t);
                }

                if (hasAudio)
                {
                    for (Track t : audioClip.getTracks())
                    {
                        result.addTrack(t);
                    }
                }

                Container out = new DefaultMp4Builder().build(result);
                fc = new RandomAccessFile(finalMovieFile,
                        "rw").getChannel();
                fc.position(0);
                out.writeContainer(fc);
            }
            finally
            {
                // Closes the sources and the output channel even when building or writing fails.
                if (vi != null) vi.close();
                if (ai != null) ai.close();
                if (fc != null) fc.close();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Mutable counters shared across writeFile calls for one compilation. totalAudioTime is the
     * running audio end in microseconds; frameCount is the number of frames posted so far.
     */
    public static class CompileInfo
    {
        public long totalAudioTime;
        public int clipsProcessed;
        public int totalClips;
        public int frameCount;
    }

    /**
     * Extends Throwable, not Exception, so the catch (Exception) blocks here do not catch it;
     * callers must handle Throwable.
     */
    public static class EmptyCompilationException extends Throwable
    {

    }

    /**
     * Changes the caller's lists: the end file and an empty caption are appended at the same
     * index, so the files and captions stay paired. It then makes sure every file has a sound
     * track before handing them to ffmpeg.
     */
    public static File generateCompiledVideo(Context ctx, ArrayList<File> filesToTest, List<String> clipDefs, Timeline timeline) throws Exception
    {
        File compEndFile = Ffmpeg.getInstance(ctx).getCompositionEndFile(AppPreferences.getInstance(ctx).getVideoSize());

        filesToTest.add(compEndFile);
        clipDefs.add("");

        addAudioIfNeeded(ctx, filesToTest);
        return FfmpegCompilationHelper.generateCompilation(ctx, filesToTest, clipDefs, timeline);
    }

    /**
     * For each listed file that exists but has no sound track, including the end file, audio is
     * added through addAudioToFile with the end file as its source argument. Null or missing
     * entries are skipped.
     */
    public static void addAudioIfNeeded(Context ctx, List<File> urlsToTest)
    {
        File compEndFile = Ffmpeg.getInstance(ctx).getCompositionEndFile(AppPreferences.getInstance(ctx).getVideoSize());
        for (File fileUrl : urlsToTest)
        {
            if (fileUrl != null && fileUrl.exists())
            {
                if (!hasAudio(fileUrl))
                {
                    FfmpegCompilationHelper.addAudioToFile(ctx, compEndFile, fileUrl);
                }
            }
        }
    }

    /**
     * Returns true if any track's handler is "soun". A file that cannot be parsed is logged and
     * reported as having no audio.
     */
    public static boolean hasAudio(File videoFile)
    {
        boolean hasAudio = false;
        if (videoFile != null && videoFile.exists())
        {
            try
            {
                FileChannel fc = new RandomAccessFile(videoFile.getAbsoluteFile(), "r").getChannel();
                try
                {
                    Movie videoClip = MovieCreator.build(new FileDataSourceImpl(fc));
                    for (Track t : videoClip.getTracks())
                    {
                        if (t.getHandler().equals("soun"))
                        {
                            hasAudio = true;
                        }
                    }
                }
                finally
                {
                    fc.close();
                }
            }
            catch (Exception e)
            {
                TouchlabLog.d(FfmpegCompilationHelper.class, "There was an error building a movie object from the clip");
                Crashlytics.logException(e);
            }
        }
        return hasAudio;
    }
}
