package co.touchlab.android.onesecondeveryday.superbus.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.drive.DriveManager;
import co.touchlab.android.superbus.Command;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.google.api.services.drive.model.File;

import java.util.Locale;

/**
 * Base class for commands working on a single timeline directory on Drive.<br />
 * WE ASSUME THAT THERE SHALL BE ONLY ONE DRIVE FILE PER NAME. BE VERY CAREFUL TO ENSURE WE DON'T APPEND STRINGS.
 */
public abstract class AbstractTimelineBasedDriveCommand extends AbstractGoogleDriveCommand
{
    /**
     * Left null by the no-argument constructor; same, logSummary and the directory lookups all
     * need it set.
     */
    public Timeline userTimeline;

    public AbstractTimelineBasedDriveCommand()
    {
    }

    public AbstractTimelineBasedDriveCommand(Timeline timeline)
    {
        userTimeline = timeline;
    }

    @Override
    public boolean same(Command command)
    {
        // Matches on timeline name only, not on the concrete command class. An Add and a Delete
        // command for the same timeline name therefore compare as the same.
        return command instanceof AbstractTimelineBasedDriveCommand && TextUtils.equals(this.userTimeline.name, ((AbstractTimelineBasedDriveCommand)command).userTimeline.name);
    }

    @Override
    public String logSummary()
    {
        return String.format(Locale.US, getClass().getSimpleName() + " %1$s", this.userTimeline.name);
    }

    protected File findMyTimelineDir(DriveManager driveManager) throws TransientException, PermanentException
    {
        File timelinesDir = driveManager.getTimelineDir();
        // Convenience overload; the other one lets a caller pass a timelines directory it has
        // already fetched.
        return findMyTimelineDir(driveManager, timelinesDir);
    }

    protected File findMyTimelineDir(DriveManager driveManager, File timelineDir) throws TransientException, PermanentException
    {
        // The timeline name alone identifies the directory, which relies on the one-file-per-name
        // rule above.
        return driveManager.findOrAddSubDir(timelineDir, userTimeline.name);
    }

    /**
     * Sends a local broadcast with the given action and the timeline as an extra.
     */
    protected static void broadcastTimelineAction(Context context, Timeline timeline, String action)
    {
        // Receivers must read the timeline under the key "timeline".
        Intent intent = new Intent()
                .setAction(action)
                .putExtra("timeline", timeline);
        // A local broadcast reaches only receivers in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
