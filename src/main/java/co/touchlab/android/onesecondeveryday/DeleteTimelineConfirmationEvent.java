/*
 * Holds the timelines selected for deletion; the constructor stores the given list itself rather
 * than a copy.
 */
package co.touchlab.android.onesecondeveryday;

import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import java.util.ArrayList;

public class DeleteTimelineConfirmationEvent {

    public ArrayList<Timeline> selectedTimelines;

    public DeleteTimelineConfirmationEvent(ArrayList<Timeline> selectedTimelines) {
        this.selectedTimelines = selectedTimelines;
    }
}
