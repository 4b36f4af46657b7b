package co.touchlab.android.onesecondeveryday.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Decodes the video track of a file with MediaCodec and hands chosen frames over as Bitmaps. The
 * decoder renders into a SurfaceTexture; each chosen frame is drawn into an offscreen EGL buffer
 * of the video's size and read back with glReadPixels. Frames come unrotated; the track's
 * rotation is passed along with each frame.
 */
@RequiresApi(api = 21)
public class ExtractFramesHardwareTask {
    /**
     * Asked about every decoded frame, in presentation order.
     */
    public interface ExtractWatcher {
        /**
         * Whether this frame should be turned into a bitmap.
         */
        boolean extractFrame(MediaCodec.BufferInfo bufferInfo);

        /**
         * Whether decoding should stop before this frame.
         */
        boolean allDone(MediaCodec.BufferInfo bufferInfo);

        /**
         * A chosen frame, as a new bitmap, and the clockwise rotation of the track in degrees.
         */
        void extracted(Bitmap frame, int mediaRotation);
    }

    private static final String KEY_ROTATION = "rotation-degrees";
    private static final long DEQUEUE_TIMEOUT_USEC = 10000;
    private static final long FRAME_TIMEOUT_MS = 2500;

    private ExtractFramesHardwareTask() {
    }

    /**
     * Decodes the first video track of the extractor from the sync frame at or before startUs
     * until the end of the track or until the watcher is all done. The extractor is released
     * afterwards; source is the file it reads, used for the rotation metadata.
     */
    public static void extractMpegFrames(Context context, MediaExtractor extractor, File source, long startUs,
            ExtractWatcher watcher) throws IOException {
        FrameReader reader = null;
        MediaCodec decoder = null;
        try {
            int track = selectVideoTrack(extractor);
            if (track < 0) {
                throw new IOException("No video track in " + source);
            }
            extractor.selectTrack(track);
            if (startUs > 0) {
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            MediaFormat format = extractor.getTrackFormat(track);
            int rotation = readRotation(format, source);
            if (format.containsKey(KEY_ROTATION)) {
                // Keeps the decoder from turning the frames itself; the watcher gets the rotation.
                format.setInteger(KEY_ROTATION, 0);
            }

            reader = new FrameReader(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, reader.surface, null, 0);
            decoder.start();

            decode(extractor, decoder, reader, rotation, watcher);
        }
        finally {
            if (decoder != null) {
                decoder.release();
            }
            if (reader != null) {
                reader.release();
            }
            extractor.release();
        }
    }

    private static void decode(MediaExtractor extractor, MediaCodec decoder, FrameReader reader, int rotation,
            ExtractWatcher watcher) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        while (true) {
            if (!inputDone) {
                int inputIndex = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_USEC);
                if (inputIndex >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(inputIndex), 0);
                    if (size < 0) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                    else {
                        decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            int outputIndex = decoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_USEC);
            if (outputIndex < 0) {
                // Try again later, or a format/buffer change, which a surface output needs no action for.
                continue;
            }
            boolean hasFrame = info.size != 0;
            if (hasFrame && watcher.allDone(info)) {
                decoder.releaseOutputBuffer(outputIndex, false);
                return;
            }
            boolean keep = hasFrame && watcher.extractFrame(info);
            // Releasing with render = true sends the frame to the SurfaceTexture.
            decoder.releaseOutputBuffer(outputIndex, keep);
            if (keep) {
                watcher.extracted(reader.readFrame(), rotation);
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    private static int selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The track's rotation from its format, or else from the file's metadata; 0 if neither has it.
     */
    private static int readRotation(MediaFormat format, File source) throws IOException {
        if (format.containsKey(KEY_ROTATION)) {
            return format.getInteger(KEY_ROTATION);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.getPath());
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? 0 : Integer.parseInt(rotation);
        }
        catch (RuntimeException e) {
            return 0;
        }
        finally {
            retriever.release();
        }
    }

    /**
     * An offscreen GLES 2 context that owns the decoder's output surface and turns the latest
     * frame into a bitmap. Its context is current on the thread that made it.
     */
    private static class FrameReader implements SurfaceTexture.OnFrameAvailableListener {
        private static final String VERTEX_SHADER =
                "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTexCoord;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() {\n" +
                // Upside down, so that glReadPixels, which starts at the bottom row, yields the
                // top row first, as Bitmap expects.
                "    gl_Position = vec4(aPosition.x, -aPosition.y, 0.0, 1.0);\n" +
                "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
                "}\n";
        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTexCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
                "}\n";
        /**
         * x, y, s, t in GL's own orientation; the SurfaceTexture matrix maps s, t onto the frame.
         */
        private static final float[] QUAD = {
                -1f, -1f, 0f, 0f,
                1f, -1f, 1f, 0f,
                -1f, 1f, 0f, 1f,
                1f, 1f, 1f, 1f,
        };

        private final int width;
        private final int height;
        private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private final int program;
        private final int textureId;
        private final FloatBuffer quad = VideoEncoder.floatBuffer(QUAD);
        private final float[] texMatrix = new float[16];
        private final ByteBuffer pixels;
        private final HandlerThread callbackThread;
        private final SurfaceTexture surfaceTexture;
        final Surface surface;

        private final Object frameLock = new Object();
        private boolean frameAvailable;

        FrameReader(int width, int height) {
            this.width = width;
            this.height = height;
            setUpEgl();

            program = VideoEncoder.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Frame callbacks come on their own thread, as the decoding thread waits for them.
            callbackThread = new HandlerThread("FrameReader");
            callbackThread.start();
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this, new Handler(callbackThread.getLooper()));
            surface = new Surface(surfaceTexture);

            pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        }

        private void setUpEgl() {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("No EGL display");
            }
            int[] configAttributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] configCount = new int[1];
            if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, configCount, 0)
                    || configCount[0] == 0) {
                throw new RuntimeException("No pbuffer EGL config");
            }
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                    new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
            if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("EGL setup failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (frameLock) {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        }

        /**
         * Waits for the frame just released to the surface and returns it as a new bitmap.
         */
        Bitmap readFrame() {
            synchronized (frameLock) {
                long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
                while (!frameAvailable) {
                    long wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        throw new RuntimeException("Decoded frame did not arrive");
                    }
                    try {
                        frameLock.wait(wait);
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
                frameAvailable = false;
            }
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);

            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            VideoEncoder.drawQuad(program, quad);

            pixels.rewind();
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            pixels.rewind();
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(pixels);
            return frame;
        }

        void release() {
            surface.release();
            surfaceTexture.release();
            callbackThread.quit();
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
    }
}
