/*
 * Carries an Intent, fixed at construction, plus a fromApp flag that the constructor sets from its
 * argument.
 */
package co.touchlab.android.onesecondeveryday.events;

import android.content.Intent;

public class ClipVideoEvent
{
    public final Intent data;
    public boolean fromApp = false;

    public ClipVideoEvent(Intent data, boolean fromApp)
    {
        this.data = data;
        this.fromApp = fromApp;
    }
}
