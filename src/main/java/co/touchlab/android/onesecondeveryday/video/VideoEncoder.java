/*
 * Turns a stream of bitmaps into encoded H.264 through a surface-input MediaCodec. createFormat
 * and selectCodec set up the codec. initSurface builds an EGL display, context and window surface
 * over the codec's input surface, each drawFrame renders one bitmap there and stamps it, and
 * releaseSurface tears the EGL and surface state down. initSurface must run before any drawFrame,
 * since drawFrame uses the EGL handles it stores. GL objects are built lazily on the first frame,
 * on whichever thread draws, and program doubles as the flag that they exist. frameIndex is the
 * only state carried between frames and sets every timestamp.
 */
package co.touchlab.android.onesecondeveryday.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Encodes bitmaps to H.264 at FRAME_RATE frames a second. Each bitmap is drawn with OpenGL ES 2
 * over the whole frame of the encoder's input surface; frame n is stamped
 * computePresentationTime(n). drawFrame may run on another thread than init and finish, but not
 * on two threads at once: the EGL context is made current for each frame and let go after it.
 */
@RequiresApi(api = 18)
public class VideoEncoder extends BaseEncoder {
    public static final String TAG = "VideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    public static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL_SECONDS = 1;
    /**
     * Bits per second for each pixel of the frame, e.g. 1280x720 gives about 3.7 Mbit/s.
     */
    private static final int BITS_PER_PIXEL = 4;
    /**
     * EGL_RECORDABLE_ANDROID from EGL_ANDROID_recordable: the config can feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * x, y, s, t for a strip over the whole frame. The bitmap's first row is t = 0, so it goes on
     * top (y = 1).
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    private final int width;
    private final int height;
    private Surface inputSurface;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * 0 means the GL objects have not been built in the current context.
     */
    private int program;
    private int textureId;
    private FloatBuffer quad;
    /**
     * Counts frames drawn since construction; drawFrame post-increments it, so the first frame is
     * stamped 0.
     */
    private int frameIndex;

    public VideoEncoder(File outputFile, int width, int height) {
        super(outputFile);
        this.width = width;
        this.height = height;
    }

    /**
     * The time in microseconds at which frame number frameIndex starts, e.g. frame 30 starts at
     * 1000000.
     */
    public static long computePresentationTime(int frameIndex) {
        // The long literal makes the product 64-bit before dividing, and integer division
        // truncates: for example, frame 1 gives 1000000 / 30 = 33333.
        return frameIndex * 1000000L / FRAME_RATE;
    }

    @Override
    protected MediaCodec selectCodec() throws IOException {
        return MediaCodec.createEncoderByType(MIME_TYPE);
    }

    @Override
    protected MediaFormat createFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // The surface colour format is what lets initSurface call createInputSurface; frames then
        // arrive through EGL rather than as byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // For 640x480 this is 640 * 480 * 4 = 1228800 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * BITS_PER_PIXEL);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL_SECONDS);
        return format;
    }

    /**
     * Wraps the encoder's input surface in an EGL window surface with its own GLES 2 context.
     */
    @Override
    protected void initSurface(MediaCodec encoder) {
        // MediaCodec allows createInputSurface only after configure and before start, so this hook
        // must run in that window.
        inputSurface = encoder.createInputSurface();

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version to version[0] and the minor to version[1]; either
        // failure stops setup.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("No EGL display");
        }
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // At most one config is asked for; a count of 0 means no config offers 8-bit RGB, GLES 2
        // and the recordable flag together.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, configCount, 0)
                || configCount[0] == 0) {
            throw new RuntimeException("No recordable EGL config");
        }
        // The new context shares nothing (EGL_NO_CONTEXT) and asks for client version 2, matching
        // the GLES 2 shaders.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("EGL setup failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Draws the bitmap, scaled to the whole frame, as the next video frame, then moves finished
     * output to the muxer.
     */
    public void drawFrame(Bitmap bitmap) {
        // Failing to bind throws before any GL call, so nothing is drawn into an unbound context.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        try {
            // GL names belong to the current context, so they are created here rather than in
            // initSurface; after releaseSurface sets program to 0 they are rebuilt for the new
            // context.
            if (program == 0) {
                setUpGl();
            }
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Redefines level 0 of the texture from the bitmap each frame, so the bitmap need not
            // match the video size; the quad stretches it to the viewport.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            drawQuad(program, quad);

            // eglPresentationTimeANDROID takes nanoseconds, hence the factor 1000: frame 1 is
            // 33333 microseconds, stamped 33333000. The stamp must be set before the swap, which
            // submits the frame.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, computePresentationTime(frameIndex++) * 1000L);
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
        finally {
            // This sits in finally so the context is let go even when drawing throws, leaving it
            // free for the next drawFrame on any thread.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        pullBytes();
    }

    /**
     * Needs the context current, as drawFrame ensures; the texture and program created here live
     * in that context.
     */
    private void setUpGl() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        quad = floatBuffer(QUAD);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Linear filtering smooths the scaling from bitmap size to video size; clamp-to-edge
        // wrapping is required by GLES 2 for textures whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Override
    protected void releaseSurface() {
        // Guarded so that a release before initSurface, or a second release, skips the EGL calls.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // GL objects go with the context.
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // Reset so the next drawFrame rebuilds program, texture and quad for a new context.
        program = 0;
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    @Override
    protected void signalEndOfStream(long lastPresentationTimeUs) {
        // With surface input, end of stream is signalled on the codec itself; the last timestamp
        // is not needed here.
        encoder.signalEndOfInputStream();
    }

    @Override
    protected long calcPresentationDelta(int frames) {
        // For example, 15 frames give 15 * 1000000 / 30 = 500000 microseconds.
        return computePresentationTime(frames);
    }

    /**
     * Compiles and links a GLES 2 program. Its attributes are aPosition and aTexCoord.
     */
    static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a link failure the log is read before the program is deleted, and setup stops with an
        // exception.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE, a failed compile; the shader is deleted after its log is
        // read.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader: " + log);
        }
        return shader;
    }

    static FloatBuffer floatBuffer(float[] values) {
        // GL reads from a direct buffer in native byte order. At 4 bytes per float, QUAD's 16
        // floats take 64 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Draws a four-vertex strip of interleaved x, y, s, t floats with the program in use.
     */
    static void drawQuad(int program, FloatBuffer quad) {
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // A stride of 16 bytes is four floats per vertex; positions take the first two.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices in a strip form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
