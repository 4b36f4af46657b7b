package co.touchlab.android.onesecondeveryday.video.player;

/**
 * Thrown when protected content can't be played. reason tells why: 0 when the device has no DRM
 * support, 1 when it doesn't support the content's scheme, anything else when unknown.
 */
public final class UnsupportedDrmException extends Exception {
    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
