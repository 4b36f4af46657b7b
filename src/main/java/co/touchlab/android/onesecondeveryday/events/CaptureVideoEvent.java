package co.touchlab.android.onesecondeveryday.events;

/**
 * Set off when a button in the controller is set off to record video.
 */
public class CaptureVideoEvent
{
}
