/*
 * Checks a timeline's display title against the timelines found on disk, then either creates a new
 * timeline or renames the existing timeline's folder. A timeline with no directory path counts as
 * new: analytics are sent and createTimeline builds it. A timeline with a path has its folder
 * renamed in place. Its folder_id is then recorded in the deleted-folders store and removed from
 * the folder. The outcome is kept in the public success and error fields, and onComplete posts
 * this task object on the event bus, so listeners read those fields rather than catching
 * exceptions.
 */
package co.touchlab.android.onesecondeveryday.tasks.drive;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CreateUpdateTimelineTask extends AbstractFSTask
{
    private final Timeline timeline;
    /**
     * Set true only when runFSOperation reaches its end; handleError resets it to false.
     */
    public boolean success = false;
    /**
     * Holds the throwable passed to handleError; stays unset when the operation succeeds.
     */
    public Throwable error;

    public CreateUpdateTimelineTask(Timeline timeline)
    {
        this.timeline = timeline;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable
    {
        // Checked first so a blank title never reaches the duplicate scan or the disk;
        // TextUtils.isEmpty treats null and "" alike.
        if(TextUtils.isEmpty(timeline.getDisplayTitle()))
            throw new EmptyTimelineNameException();

        List<Timeline> timelines = AbstractFSTask.findTimelines(context);
        for (Timeline t : timelines)
        {
            // Titles clash case-insensitively, so "Trip" and "trip" collide. The entry with the
            // same directory path is skipped, so renaming a timeline to its own title, or changing
            // only its case, passes.
            if(!t.getDirectoryPath().equals(timeline.getDirectoryPath()) && t.getDisplayTitle().toLowerCase().equals(timeline.getDisplayTitle().toLowerCase()))
                throw new DuplicateTimelineNameException();
        }

        // A null path marks a timeline that does not yet exist on disk.
        if(timeline.getDirectoryPath() == null)
        {
            if(timeline.getType() == Timeline.Type.Calendar)
                TouchlabLog.sendAnalytics(context, "timelines_create", "calendar", null, null);
            else
                TouchlabLog.sendAnalytics(context, "timelines_create", "freestyle", null, null);
            FlurryHelper.logTimelineCreated(timeline.getType());
            createTimeline(context, timeline);
        }
        else
        {
            File timelineFolder = new File(timeline.getDirectoryPath());
            if (!timelineFolder.exists()) {
                Log.e(CreateUpdateTimelineTask.class.getCanonicalName(), "Renaming not existing folder");
                // A missing folder is recreated so that the rename below has a folder to move.
                timelineFolder.mkdirs();
            }
            // Rename only the folder itself, keeping it in the same parent directory. A failed
            // rename leaves the folder_id and the deleted-folders record as they were.
            File renamedFolder = new File(timelineFolder.getAbsoluteFile().getParentFile(), timeline.getTitle());
            if (!timelineFolder.renameTo(renamedFolder))
                throw new IOException("Could not rename timeline folder");
            // The folder's old folder_id is recorded as deleted and then removed from the folder,
            // so the renamed folder no longer carries that id.
            DeletedFoldersStorage deletedFoldersStorage =DeletedFoldersStorage.loadFromLocalFile(AbstractFSTask.getAppFolder(context).getAbsolutePath());
            // The property is read from renamedFolder because, after a successful renameTo, the
            // old path no longer exists.
            String folderIdFile = FileCustomPropertiesManager.getProperty(renamedFolder, "folder_id");
            if (folderIdFile != null)
                deletedFoldersStorage.addItem(context, folderIdFile);
            // The store is written back even when no id was added, in which case the loaded
            // contents are saved unchanged.
            DeletedFoldersStorage.saveToLocal(AbstractFSTask.getAppFolder(context).getAbsolutePath(), deletedFoldersStorage);
            FileCustomPropertiesManager.deleteProperty(renamedFolder, "folder_id");
        }

        success = true;
    }

    @Override
    protected void onComplete(Context context)
    {
        // The task itself is posted, so subscribers look at success and error to learn the
        // outcome.
        EventBusExt.getDefault().post(this);
    }

    @Override
    protected boolean handleError(Context context, Throwable e)
    {
        // The failure is recorded in the same fields that event subscribers read after onComplete.
        TouchlabLog.e(getClass(), e);
        success = false;
        error = e;

        return true;
    }

    /**
     * Thrown when a timeline in a different folder already has the same title, ignoring case.
     */
    public static class DuplicateTimelineNameException extends Exception
    {
    }

    /**
     * Thrown when the display title is null or empty.
     */
    public static class EmptyTimelineNameException extends Exception
    {
    }
}
