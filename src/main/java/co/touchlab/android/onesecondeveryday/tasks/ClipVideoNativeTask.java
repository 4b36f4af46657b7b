/*
 * Cuts a clip of `length` ms, starting at `position` ms, out of a local video by decoding it on
 * the device instead of calling ffmpeg. Video frames are hardware-decoded, fitted to the preferred
 * output size, rotated and fed through a blocking pipeline into a video encoder. The matching
 * audio range is decoded into memory and pushed to an audio encoder. The two streams are then
 * muxed into an MP4 that is renamed to the target file. `width` and `height` are set in cutVideo
 * and read by scaleBitmap and rotate, so those helpers depend on cutVideo having run first.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.compile.CompileVideos;
import co.touchlab.android.onesecondeveryday.video.AudioEncoder;
import co.touchlab.android.onesecondeveryday.video.BlockingVideoBitmapPipeline;
import co.touchlab.android.onesecondeveryday.video.ExtractFramesHardwareTask;
import co.touchlab.android.onesecondeveryday.video.VideoEncoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@TargetApi(18)
public class ClipVideoNativeTask implements AbstractClipMakerTask.ClipMaker
{
    public static final int ONE_SECOND_MILLIS = 1000;
    private static final float ZOOM = 1f;
    public static final int SEEK_TO_LIMIT = 1000 * 10; //Number of seconds (10) to reverse seek to find the keyframe
    String localVideoPath;
    int position;
    int length;
    private int rotation;
    private String subtitle;
    private int width;
    private int height;

    public ClipVideoNativeTask(String localVideoPath, int position, int length, String subtitle, int rotation)
    {
        this.localVideoPath = localVideoPath;
        this.position = position;
        this.length = length;
        this.subtitle = subtitle;
        this.rotation = rotation;
    }

    @Override
    public void cutVideo(Context context, File targetFile) throws Exception
    {
        File origFile = new File(localVideoPath);

        MediaExtractor videoExtractor = new MediaExtractor();
        videoExtractor.setDataSource(localVideoPath);

        if (position > 0)
        {
            // seekTo takes microseconds, so the millisecond position is multiplied by 1000L; the
            // long literal keeps large positions from overflowing int. SEEK_TO_PREVIOUS_SYNC lands
            // on the keyframe at or before the position, and frames before the position are then
            // dropped by extractFrame.
            videoExtractor.seekTo(position * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        long time = System.currentTimeMillis();

        // One shared timestamp ties the raw video, raw audio and muxed files to the same clip and
        // keeps them apart from other runs.
        File videoOutFile = new File(context.getFilesDir(), "clip_" + time + ".avc");
        File audioOutFile = new File(context.getFilesDir(), "clip_" + time + ".aac");
        File muxOutFile = new File(context.getFilesDir(), "clip_" + time + ".mp4");

        // A one-element array lets the anonymous watcher increment a count that this method reads
        // after extraction, since captured locals cannot be reassigned.
        final int[] numFrames = {0};
        AppPreferences preferences = AppPreferences.getInstance(context);
        width = preferences.getVideoWidth();
        height = preferences.getVideoHeight();


        VideoEncoder videoEncoder = new VideoEncoder(videoOutFile, width, height);
        AudioEncoder audioEncoder = new AudioEncoder(audioOutFile);

        videoEncoder.init();
        audioEncoder.init();

        final BlockingVideoBitmapPipeline pipeline = new BlockingVideoBitmapPipeline(videoEncoder);
        long endPts = 0;
        try
        {
            final MediaExtractor audioExtractor = videoExtractor;
            int audioTrack = AudioEncoder.selectTrack(audioExtractor);

            ExtractFramesHardwareTask.extractMpegFrames(context, videoExtractor, origFile, position * 1000L, new ExtractFramesHardwareTask.ExtractWatcher()
            {
                @Override
                public boolean allDone(MediaCodec.BufferInfo bufferInfo)
                {
                    // Stops extraction at the first frame past the clip end. For example, with
                    // position 5000 and length 1000, a frame at 6033 ms ends the loop.
                    long time = bufferInfo.presentationTimeUs / 1000;
                    return time > position + length;
                }

                @Override
                public boolean extractFrame(MediaCodec.BufferInfo bufferInfo)
                {
                    long time = bufferInfo.presentationTimeUs / 1000;
                    // Both ends are inclusive, so a frame exactly at position + length is still
                    // encoded.
                    return time >= position && time <= position + length;
                }

                @Override
                public void extracted(Bitmap bitmap, int mediaRotation)
                {
                    // Adds the rotation stored in the media to the extra rotation requested for
                    // this clip.
                    int useRotation = mediaRotation + rotation;
                    if(bitmap.getWidth() != width || bitmap.getHeight() != height)
                    {
                        // Only frames whose size differs from the output are redrawn.
                        bitmap = scaleBitmap(bitmap);
                    }

                    if(useRotation != 0)
                    {
                        TouchlabLog.d(getClass(), "Rotation not 0, rotating: "+useRotation);
                        bitmap = rotate(bitmap, useRotation);
                    }

                    pipeline.postBitmap(bitmap);
                    numFrames[0]++;
                }
            });

            short[] samples;
            // A track index of -1 means no audio was selected, and the clip then gets an empty
            // sample array.
            if(audioTrack == -1)
            {
                samples = new short[0];
            }else
            {
                // The long cast is applied before the addition, so the end of the range cannot
                // overflow int.
                samples = AudioEncoder.decodeToMemory(origFile, false, position, (long) position + length);
            }

            // Each 16-bit sample becomes two little-endian bytes; 3 samples give 6 bytes.
            byte[] bytes = new byte[samples.length * 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);

            // The audio data is sized against the video's end time, derived from the number of
            // frames actually encoded.
            long presentationTime = VideoEncoder.computePresentationTime(numFrames[0]);
            byte[] classicBytes = AudioEncoder.calcData(bytes, 0, presentationTime);
            // The returned presentation time is kept so that the audio encoder can be finished at
            // that point.
            endPts = audioEncoder.pushBytes(classicBytes, classicBytes.length, 0, false);

            String oldName = origFile.getName();
            if (oldName.startsWith("tempclip"))
            {
                TouchlabLog.d(getClass(), "Source file was temp, deleting: "+origFile.getPath());
                origFile.delete();
            }

        } finally
        {
            // Runs even when extraction throws, so the pipeline is drained and both encoders are
            // finished before muxing or leaving.
            pipeline.endQueue();
            videoEncoder.finish(0);
            audioEncoder.finish(endPts);
        }

        // Muxing happens only after both encoders have finished; the raw streams are deleted
        // afterwards.
        CompileVideos.makeMp4(videoOutFile, audioOutFile, muxOutFile);
        videoOutFile.delete();
        audioOutFile.delete();

        //Rename Mp4 to final target
        muxOutFile.renameTo(targetFile);
        Log.w("encoder", "Video size: " + targetFile.length());

    }

    /**
     * Letterboxes the frame: the smaller of the two ratios makes the whole source fit, and it is
     * centered on a black output-sized canvas. For example, a 1080x1920 frame into 1280x720 gives
     * ratio 0.375, so 405x720, with left = 640 - 202 = 438 after integer division.
     */
    private Bitmap scaleBitmap(Bitmap bitmap)
    {
        float ratio = Math.min(
                (float) width / bitmap.getWidth(),
                (float) height / bitmap.getHeight());
        int newWidth = Math.round(bitmap.getWidth() * ratio);
        int newHeight = Math.round(bitmap.getHeight() * ratio);

        Bitmap.Config config =  Bitmap.Config.ARGB_8888;

        Bitmap filtered = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(filtered);

        float left = width / 2 - newWidth / 2;
        float top = height / 2 - newHeight / 2;
        RectF targetRect = new RectF(left, top, left+newWidth, top+newHeight);

        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, null, targetRect, null);

        return filtered;
    }

    /**
     * Draws the frame rotated about its own center onto a new output-sized bitmap.
     */
    private Bitmap rotate(Bitmap bitmap, int rotation)
    {
        Bitmap.Config config =  Bitmap.Config.ARGB_8888;
        Bitmap filtered = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(filtered);
        Matrix transformation = new Matrix();

        int xRotPoint = bitmap.getWidth()/2;
        int yRotPoint = bitmap.getHeight()/2;


        transformation.preRotate(rotation, xRotPoint, yRotPoint);

        // Sideways frames are shrunk by 9/16 so they fit the frame height
        if(rotation == 90 || rotation == 270) {
            transformation.postScale(0.5625f, 0.5625f, xRotPoint, yRotPoint);
        }

        canvas.drawBitmap(bitmap, transformation, null);

        return filtered;
    }

    @Override
    public int getClipLength()
    {
        return length;
    }

    /**
     * Nothing beyond the cut file needs storing for this maker.
     */
    @Override
    public void doFSStuff(File fileStorageLocation) throws Exception
    {

    }
}
