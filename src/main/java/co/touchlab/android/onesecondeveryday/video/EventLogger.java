/*
 * Implements the player listener by writing one debug or error line per event, each prefixed by
 * sessionTime; startSession should run before the events so the times count from it.
 */
package co.touchlab.android.onesecondeveryday.video;

import android.os.SystemClock;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.video.player.SimpleDemoPlayer;

import com.google.android.exoplayer.ExoPlayer;

import java.util.Locale;

/**
 * Logs a player's events to logcat, each stamped with the seconds since startSession.
 */
public class EventLogger implements SimpleDemoPlayer.Listener {
    private static final String TAG = "EventLogger";

    /**
     * Zero until startSession, so earlier lines show seconds since boot.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "session started");
    }

    public void endSession() {
        Log.d(TAG, sessionTime() + " session ended");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // playWhenReady shows as playing or paused whatever the state, so a buffering player can
        // log "playing".
        Log.d(TAG, sessionTime() + " state " + stateName(playbackState) + (playWhenReady ? ", playing" : ", paused"));
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, sessionTime() + " playback error", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthAspectRatio, int rotation) {
        Log.d(TAG, sessionTime() + " video " + width + "x" + height + ", pixel ratio " + pixelWidthAspectRatio
                + ", rotation " + rotation);
    }

    private String sessionTime() {
        // E.g. 1234 ms after the start gives "1.23s"; Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "%.2fs", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }

    private static String stateName(int state) {
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                return "idle";
            case ExoPlayer.STATE_PREPARING:
                return "preparing";
            case ExoPlayer.STATE_BUFFERING:
                return "buffering";
            case ExoPlayer.STATE_READY:
                return "ready";
            case ExoPlayer.STATE_ENDED:
                return "ended";
            default:
                // Any other value is logged with its number, e.g. "unknown 7".
                return "unknown " + state;
        }
    }
}
