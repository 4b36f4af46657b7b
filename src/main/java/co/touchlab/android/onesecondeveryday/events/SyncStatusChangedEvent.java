/*
 * Carries an integer progress set at construction; status stays empty unless a receiver or sender
 * assigns it afterwards.
 */
package co.touchlab.android.onesecondeveryday.events;

public class SyncStatusChangedEvent
{
    public String status = "";
    public int progress = 0;

    public SyncStatusChangedEvent(int progress) {
        this.progress = progress;
    }
}
