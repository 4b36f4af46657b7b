/*
 * Empty marker class with no data, so an instance conveys only its type.
 */
package co.touchlab.android.onesecondeveryday.events;

public class CloseDayActivityEvent {
}
