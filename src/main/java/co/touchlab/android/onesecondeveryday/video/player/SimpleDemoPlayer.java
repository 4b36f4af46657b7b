package co.touchlab.android.onesecondeveryday.video.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one video on a surface with the platform MediaPlayer and reports its state with the
 * ExoPlayer.STATE_* values. A seek before prepare is kept and applied once the video is prepared.
 * Positions and durations are in milliseconds. Callbacks arrive on the thread that created the
 * player (the main thread).
 */
public class SimpleDemoPlayer {
    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, float pixelWidthAspectRatio, int rotation);
    }

    private final Context context;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final MediaEvents mediaEvents = new MediaEvents();

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private Surface surface;
    private boolean playWhenReady;
    private int playbackState = ExoPlayer.STATE_IDLE;
    private long position;

    public SimpleDemoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Opens the uri and prepares it in the background: the state goes to PREPARING, then READY.
     * A failure is reported through onError and leaves the player IDLE.
     */
    public void prepare(Uri uri) {
        releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mediaEvents);
        mediaPlayer.setOnCompletionListener(mediaEvents);
        mediaPlayer.setOnErrorListener(mediaEvents);
        mediaPlayer.setOnVideoSizeChangedListener(mediaEvents);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        setState(ExoPlayer.STATE_PREPARING);
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void clearSurface() {
        setSurface(null);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        boolean changed = this.playWhenReady != playWhenReady;
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
                if (playbackState == ExoPlayer.STATE_ENDED) {
                    playbackState = ExoPlayer.STATE_READY;
                    changed = true;
                }
            }
            else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        if (changed) {
            notifyState();
        }
    }

    public void start() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        if (prepared) {
            seekMediaPlayer(positionMs);
            leaveEnded();
        }
    }

    public long getCurrentPosition() {
        if (prepared) {
            position = mediaPlayer.getCurrentPosition();
        }
        return position;
    }

    /**
     * The length of the video, or 0 while it is not prepared.
     */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * Frees the MediaPlayer. The position is kept; a later prepare opens the video again.
     */
    public void release() {
        getCurrentPosition();
        releaseMediaPlayer();
        playbackState = ExoPlayer.STATE_IDLE;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void seekMediaPlayer(long positionMs) {
        // The clipper picks exact start times, so seek to the closest frame where the platform can.
        if (Build.VERSION.SDK_INT >= 26) {
            mediaPlayer.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
        }
        else {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    /**
     * A seek or a new start after the end makes the video ready again, so a later end is reported.
     */
    private void leaveEnded() {
        if (playbackState == ExoPlayer.STATE_ENDED) {
            setState(ExoPlayer.STATE_READY);
        }
    }

    private void fail(Exception e) {
        releaseMediaPlayer();
        setState(ExoPlayer.STATE_IDLE);
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    private class MediaEvents implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            if (position > 0) {
                seekMediaPlayer(position);
            }
            if (playWhenReady) {
                mp.start();
            }
            setState(ExoPlayer.STATE_READY);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == mediaPlayer) {
                setState(ExoPlayer.STATE_ENDED);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == mediaPlayer) {
                fail(new IOException("Playback failed (what " + what + ", extra " + extra + ")"));
            }
            return true;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // MediaPlayer reports the displayed size with the stream's rotation already applied.
            if (mp == mediaPlayer && width > 0 && height > 0) {
                for (Listener listener : listeners) {
                    listener.onVideoSizeChanged(width, height, 1f, 0);
                }
            }
        }
    }
}
