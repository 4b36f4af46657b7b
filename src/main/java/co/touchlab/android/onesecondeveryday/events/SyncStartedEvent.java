/*
 * Empty marker class; an instance carries nothing beyond its type.
 */
package co.touchlab.android.onesecondeveryday.events;

public class SyncStartedEvent
{
}
