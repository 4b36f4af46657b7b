/*
 * Checked exception type whose four constructors pass an optional message and cause straight to
 * Exception, adding no state of its own.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg.transformation;

public class FFmpegDiedException extends Exception {

    public FFmpegDiedException() {
    }

    public FFmpegDiedException(String detailMessage) {
        super(detailMessage);
    }

    public FFmpegDiedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FFmpegDiedException(Throwable throwable) {
        super(throwable);
    }
}
