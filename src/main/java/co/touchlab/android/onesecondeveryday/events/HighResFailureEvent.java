/*
 * Empty marker type; the static handleHighResFailure helper posts a fresh instance on the default
 * EventBusExt bus, where subscribers for this type receive it.
 */
package co.touchlab.android.onesecondeveryday.events;

import android.content.Context;

import co.touchlab.android.threading.eventbus.EventBusExt;

public class HighResFailureEvent
{
    public HighResFailureEvent()
    {
    }

    public static void handleHighResFailure(Context context) {
        EventBusExt.getDefault().post(new HighResFailureEvent());
    }
}
