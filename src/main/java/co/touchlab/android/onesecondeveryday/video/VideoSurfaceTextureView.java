package co.touchlab.android.onesecondeveryday.video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a video on a TextureView, fitted inside the view with its aspect ratio kept, and turned by
 * the stream's rotation plus the rotation the user asked for (rotate90Degrees). Callbacks hear
 * when the Surface to play into is created, resized and destroyed.
 */
public class VideoSurfaceTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public interface Callback {
        void surfaceCreated(Surface surface);

        void surfaceChanged(int width, int height);

        void surfaceDestroyed();
    }

    private final List<Callback> callbacks = new ArrayList<Callback>();
    private Surface surface;
    /**
     * Width over height of the video before rotation; 0 while unknown.
     */
    private float videoRatio;
    private int videoRotation;
    private int extraRotation;

    public VideoSurfaceTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public VideoSurfaceTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * A callback added after the surface exists hears surfaceCreated at once.
     */
    public void addCallback(Callback callback) {
        callbacks.add(callback);
        if (surface != null) {
            callback.surfaceCreated(surface);
        }
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * The rotation the user added, in degrees clockwise: 0, 90, 180 or 270.
     */
    public int getExtraRotation() {
        return extraRotation;
    }

    public void setVideoWidthHeightRatio(float ratio, int rotation) {
        videoRatio = ratio;
        videoRotation = rotation;
        updateTransform();
    }

    public void rotate90Degrees() {
        extraRotation = (extraRotation + 90) % 360;
        updateTransform();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        updateTransform();
        for (Callback callback : callbacks) {
            callback.surfaceCreated(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
        for (Callback callback : callbacks) {
            callback.surfaceChanged(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        for (Callback callback : callbacks) {
            callback.surfaceDestroyed();
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    /**
     * The texture is first stretched over the whole view. The matrix scales it to the fitted size
     * of the unrotated video, then turns it around the view's centre. For a turn of 90 or 270
     * degrees the fitted box is computed for the swapped ratio, and its sides are swapped before
     * the turn.
     */
    private void updateTransform() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int rotation = (videoRotation + extraRotation) % 360;
        boolean sideways = rotation == 90 || rotation == 270;
        float ratio = videoRatio > 0 ? videoRatio : viewWidth / viewHeight;
        float shownRatio = sideways ? 1f / ratio : ratio;

        float fitWidth = viewWidth;
        float fitHeight = viewWidth / shownRatio;
        if (fitHeight > viewHeight) {
            fitHeight = viewHeight;
            fitWidth = viewHeight * shownRatio;
        }
        float contentWidth = sideways ? fitHeight : fitWidth;
        float contentHeight = sideways ? fitWidth : fitHeight;

        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(contentWidth / viewWidth, contentHeight / viewHeight, centerX, centerY);
        matrix.postRotate(rotation, centerX, centerY);
        setTransform(matrix);
    }
}
