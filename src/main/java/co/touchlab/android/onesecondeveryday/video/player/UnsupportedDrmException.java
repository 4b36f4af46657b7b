package co.touchlab.android.onesecondeveryday.video.player;

/**
 * Thrown when protected content can't be played; reason tells why.
 */
public final class UnsupportedDrmException extends Exception
{
    public static final int REASON_NO_DRM = 0;
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    public static final int REASON_UNKNOWN = 2;

    public final int reason;

    public UnsupportedDrmException(int reason)
    {
        this.reason = reason;
    }
}
