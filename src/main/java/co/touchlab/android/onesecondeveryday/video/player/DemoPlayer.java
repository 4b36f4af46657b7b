package co.touchlab.android.onesecondeveryday.video.player;

/**
 * Names the renderer builder type of the player screen. Playback itself runs in SimpleDemoPlayer.
 */
public final class DemoPlayer {
    private DemoPlayer() {
    }

    /**
     * Describes where and how a video is read (source uri and container extractor).
     */
    public interface RendererBuilder {
    }
}
