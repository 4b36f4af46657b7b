/*
 * Holds shared string keys for intent extras; each value equals its constant's name, so the sender
 * and the receiver must use these same constants.
 */
package co.touchlab.android.onesecondeveryday.ui;

public class IntentConstants
{
    public static final String ARG_PICKING_FREESTYLE = "ARG_PICKING_FREESTYLE";

    public static final String ARG_JUST_FREESTYLE = "ARG_JUST_FREESTYLE";
    public static final String ARG_TIMELINE = "ARG_TIMELINE";

    public static final String ARG_FREESTYLE_COMPILATION = "ARG_FREESTYLE_COMPILATION";
}
