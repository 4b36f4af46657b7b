/*
 * Event holding a compile progress value and the timeline it belongs to, both set by the
 * constructor.
 */
package co.touchlab.android.onesecondeveryday.tasks.compile;

import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

public class CompileProgressEvent {
    public int progress;
    public Timeline timeline;

    public CompileProgressEvent(int progress, Timeline timeline) {
        this.progress = progress;
        this.timeline = timeline;
    }
}
