/*
 * Contract for a clip: a stable identifier plus a subtitle for display.
 */
package co.touchlab.android.onesecondeveryday.tasks.data;

public interface Clip {

    public abstract String getClipId();
    public abstract String generateSubtitle();
}
