/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.eventbus.EventBusExt):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.eventbus;

import de.greenrobot.event.EventBus;

/**
 * The app's event bus: the same bus as EventBus.getDefault().
 */
public class EventBusExt
{
    public static EventBus getDefault()
    {
        return EventBus.getDefault();
    }
}
