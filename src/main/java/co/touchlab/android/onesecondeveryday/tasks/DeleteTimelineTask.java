/*
 * Deletes a timeline's directory after first recording the folder's "folder_id" property in the
 * app folder's DeletedFoldersStorage file, then posts itself on the event bus.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.io.File;

public class DeleteTimelineTask extends AbstractFSTask
{
    private final Timeline timeline;

    public DeleteTimelineTask(Timeline timeline)
    {
        this.timeline = timeline;
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable {
        // An empty or null directory path skips all work, so nothing is recorded or deleted.
        if(!TextUtils.isEmpty(timeline.directoryPath)) {
            DeletedFoldersStorage localStorage = DeletedFoldersStorage.loadFromLocalFile(
                    AbstractFSTask.getAppFolder(context).getAbsolutePath());

            // The id is read from the timeline folder itself, so this must run before
            // deleteFileOrFolder removes that folder.
            String idValue = FileCustomPropertiesManager.getProperty(
                    new File(timeline.directoryPath),
                    "folder_id");

            if(idValue != null)
                localStorage.addItem(context, idValue);

            // The storage is saved even when no id was found, which rewrites the file with the
            // contents it was loaded with.
            DeletedFoldersStorage.saveToLocal(AbstractFSTask.getAppFolder(context).getAbsolutePath(), localStorage);

            File pathFile = new File(timeline.directoryPath);
            deleteFileOrFolder(pathFile);
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable e) {
        return false;
    }

    @Override
    protected void onComplete(Context context) {
        EventBusExt.getDefault().post(this);
    }
}
