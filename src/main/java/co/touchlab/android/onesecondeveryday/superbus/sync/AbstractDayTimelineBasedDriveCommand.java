package co.touchlab.android.onesecondeveryday.superbus.sync;

import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.superbus.Command;

import java.util.Locale;

/**
 * Base class for Commands dealing with a single clip on a single day on a single timeline.
 * BUILDS ON THE PRINCIPLE THAT AT MOST THERE WILL BE ONLY ONE CLIP PER DAY PER TIMELINE.
 */
public abstract class AbstractDayTimelineBasedDriveCommand extends AbstractTimelineBasedDriveCommand
{
    /**
     * Left null by the no-argument constructor; it must be set before logSummary, same or
     * buildClipFileName is called, or they throw a NullPointerException.
     */
    public DmyDate day;

    protected AbstractDayTimelineBasedDriveCommand()
    {
    }

    protected AbstractDayTimelineBasedDriveCommand(Timeline timeline, DmyDate day)
    {
        super(timeline);
        this.day = day;
    }

    @Override
    public String logSummary()
    {
        return String.format(Locale.US,
                getClass().getSimpleName() + " %1$s %2$s", this.userTimeline.name, this.day.toString());
    }

    @Override
    public boolean same(Command command)
    {
        // Days are matched by hash code only, and only after the timeline names have already
        // matched in super.same.
        return super.same(command) && command instanceof AbstractDayTimelineBasedDriveCommand && this.day.hashCode() == ((AbstractDayTimelineBasedDriveCommand)command).day.hashCode();
    }

    protected String buildClipFileName()
    {
        // The name depends only on the day's hash code, so each day gets exactly one clip name, in
        // line with the one-clip-per-day rule above.
        return "ose_" + this.day.hashCode() + ".mp4";
    }
}
