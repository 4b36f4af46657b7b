/*
 * Marker class with no fields; only its type carries meaning to receivers.
 */
package co.touchlab.android.onesecondeveryday.events;

public class FreestyleCompileEvent
{
    public FreestyleCompileEvent()
    {
    }
}
