/*
 * Holds the number of bytes required and whether internal storage is meant; both are set once in
 * the constructor and read through getters.
 */
package co.touchlab.android.onesecondeveryday.events;

public class NotEnoughStorageEvent
{
    private long mNumberOfBytesRequired;
    private boolean mIsInternal = false;

    public NotEnoughStorageEvent(long numberOfBytesRequired, boolean isInternal)
    {
        this.mNumberOfBytesRequired = numberOfBytesRequired;
        this.mIsInternal = isInternal;
    }

    public long getNumberOfBytesRequired()
    {
        return this.mNumberOfBytesRequired;
    }

    public boolean isInternal() { return this.mIsInternal; }
}
