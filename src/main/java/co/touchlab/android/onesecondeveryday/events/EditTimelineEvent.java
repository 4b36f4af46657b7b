package co.touchlab.android.onesecondeveryday.events;

import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

/**
 * Sent off when the finished timeline should be edited.
 *
 */
public class EditTimelineEvent
{
    /**
     * The same Timeline instance the sender passed in is what handlers receive.
     */
    public Timeline timeline;

    public EditTimelineEvent(Timeline timeline)
    {
        this.timeline = timeline;
    }
}
