package co.touchlab.android.onesecondeveryday.events;

/**
 * Fired when a user wants a literal compilation of all of the timeline clips-- just good old fashioned joining.
 *
 */
public class FreeFormCompileEvent
{
}
