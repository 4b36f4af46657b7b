/*
 * Runs one two-way sync pass on its own thread. It syncs timeline folders on the device with
 * timeline folders in Drive. run() connects a Drive client, then performSync first reconciles the
 * shared list of deleted project IDs and removes those projects on both sides. It then rescans and
 * sorts the timelines into downloads, uploads and merges, which run in that order while percentage
 * progress goes to the listener. A "folder_id" custom property on each project folder is what the
 * deleted list is checked against. Calendar merges collect conflicts in the static lastConflicts,
 * and only a conflict-free pass hands off to ContinueMergingTask.
 */
package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.data.TimelineMergeOperation;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTaskOld;
import co.touchlab.android.onesecondeveryday.util.OseLogger;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Syncs local timelines with the timelines stored in Google Drive.
 */
public class SyncLocalStorage extends Thread
{
    /**
     * Action of the local broadcast that driveConnect sends when the connection fails with
     * SIGN_IN_REQUIRED.
     */
    public static final String RELOGIN = "RELOGIN";

    /**
     * Calendar conflicts gathered by the current pass, kept static so they outlive this thread. It
     * becomes a new empty list once a pass gets past the Wi-Fi check, and cleanup() sets it to
     * null after a conflict-free pass.
     */
    public static List<CalendarSequenceMerger.CalendarConflict> lastConflicts;

    private SyncStatusUpdateListener mListener;
    private Context mContext;
    /**
     * Fixed once the three work lists are built; publishProgress divides by it.
     */
    private int mTotalOperationsCount = 0;
    /**
     * Rises by one after each download, upload or merge and is never reset, so it counts from zero
     * only on a new instance.
     */
    private int mCompletedOperationCount = 0;

    private static final String TAG = "Sync";

    /**
     * Cancel flag read before each operation. run() resets it at start, so it only affects the
     * pass it is set during.
     */
    public static boolean isShouldSkip = false;

    /**
     * All callbacks arrive on the sync thread. onSyncStarted fires only when the Wi-Fi check
     * passes, while onSyncCompleted fires on every exit from run().
     */
    public interface SyncStatusUpdateListener
    {
        void onSyncStarted();
        void onProgressUpdate(int percent);
        void onSyncCompleted();
    }

    /**
     * Called after a conflict-free pass has handed its empty list to ContinueMergingTask.
     */
    public static void cleanup()
    {
        lastConflicts = null;
    }

    /**
     * The context serves preferences, the connectivity service, file access and local broadcasts;
     * the listener may be null.
     */
    public SyncLocalStorage(Context appContext, SyncStatusUpdateListener listener)
    {
        mContext = appContext;
        mListener = listener;
    }

    @Override
    public void run()
    {
        GoogleApiClient mGoogleApiClient = null;
        // A cancel pressed during an earlier sync must not skip this one.
        isShouldSkip = false;
        try
        {
            // Both file and app-folder scopes are requested; driveConnect then blocks this thread
            // until the connection attempt ends.
            mGoogleApiClient = new GoogleApiClient.Builder(mContext).addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .build();

            boolean success = driveConnect(mContext, mGoogleApiClient);

            if (success)
            {
                performSync(mContext, mGoogleApiClient);
            }
        }
        catch (Throwable e)
        {
            // Any throwable, including runtime errors from Drive or file calls, is only logged, so
            // the finally block still disconnects and reports completion.
            OseLogger.logMessage(TAG, "Sync failed: " + e);
        }
        finally
        {
            if (mGoogleApiClient != null)
            {
                mGoogleApiClient.disconnect();
            }
            // Every way out (done, cancelled, Wi-Fi-only abort, no connection, failure) is
            // reported as completed, so the job is finished and the next sync is not refused.
            if (mListener != null)
            {
                mListener.onSyncCompleted();
            }
        }
    }

    /**
     * Blocks until connected, so it must not run on the main thread. On failure it returns false
     * after signalling why: a RELOGIN local broadcast when sign-in is needed, otherwise an
     * UnknownDriveErrorEvent on the default event bus.
     */
    public static boolean driveConnect(Context context, GoogleApiClient mGoogleApiClient)
    {
        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();

        if (!connectionResult.isSuccess())
        {
            if (connectionResult.getErrorCode()==ConnectionResult.SIGN_IN_REQUIRED)
            {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(RELOGIN));
            }
            else
            {
                EventBusExt.getDefault().post(new AbstractDriveTaskOld.UnknownDriveErrorEvent());
            }

            return false;
        }
        return true;
    }

    /**
     * Returns true only when the Wi-Fi-only preference is on and the active network is not Wi-Fi.
     * With no active network isWiFi stays false, so the result is the preference alone: Wi-Fi-only
     * on and offline gives true, and off and offline gives false.
     */
    private boolean isShouldInterruptSync(Context context)
    {
        boolean isNorWifiNetwork = true;
        boolean isWiFi = false;
        boolean wifiOnly = AppPreferences.getInstance(context).isWifiOnly();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null)
        {
            isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        isNorWifiNetwork = wifiOnly && !isWiFi;

        return isNorWifiNetwork;
    }

    private void performSync(Context context, GoogleApiClient mGoogleApiClient)
    {
        if (isShouldInterruptSync(context))
        {
            OseLogger.logMessage(TAG, "Sync interrupted");
            return;
        }
        if (mListener != null)
        {
            mListener.onSyncStarted();
        }

        OseLogger.logMessage(TAG, "Staring sync");
        // Replaced before the skip check, so a skipped pass leaves an empty list rather than the
        // conflicts of an earlier pass.
        lastConflicts = new ArrayList<>();
        // With the skip flag set no work is done; run() still reports onSyncCompleted.
        if(!isShouldSkip) {

            List<Timeline> localTimelines;
            List<Timeline> remoteTimelines;

            // This first scan is used only for tagging IDs and deleting; both lists are rebuilt
            // after the deletions.
            localTimelines = AbstractFSTask.findTimelines(context);
            remoteTimelines = AbstractDriveTask.findTimelines(mGoogleApiClient);

            OseLogger.logMessage(TAG, "Found local timelines: " + localTimelines.size() + " remote timelines: " + remoteTimelines.size());

            for (Timeline local : localTimelines)
            {
                // Gives every local project a folder_id before the deleted list is consulted, so
                // the lookups below find one on disk.
                injectProjectID(local);
            }

            // The local and Drive copies of the deleted-projects list are merged, and the result
            // is written back to both sides before anything is deleted, so each side holds the
            // same set.
            DeletedFoldersStorage deletedFoldersStorage1 = DeletedFoldersStorage.loadFromLocalFile(AbstractFSTask.getAppFolder(context).getAbsolutePath());
            DeletedFoldersStorage deletedFoldersStorage2 = DeletedFoldersStorage.loadFromDrive(mGoogleApiClient, AbstractDriveTask.getAppFolder(mGoogleApiClient));

            DeletedFoldersStorage deletedFoldersStorageMerged = DeletedFoldersStorage.mergeStorages(context, deletedFoldersStorage1, deletedFoldersStorage2);
            OseLogger.logMessage(TAG, "Remote storage count: " + deletedFoldersStorage2.getCount() + " local count: " + deletedFoldersStorage1.getCount() + " merged count: " + deletedFoldersStorageMerged.getCount());

            DeletedFoldersStorage.saveToLocal(AbstractFSTask.getAppFolder(context).getAbsolutePath(), deletedFoldersStorageMerged);
            DeletedFoldersStorage.saveToDrive(mGoogleApiClient, AbstractDriveTask.getAppFolder(mGoogleApiClient), deletedFoldersStorageMerged);

            // Any project whose folder_id is in the merged list is removed on its side.
            deleteLocalProjects(localTimelines, deletedFoldersStorageMerged);
            deleteRemoteProjects(mGoogleApiClient, remoteTimelines, deletedFoldersStorageMerged);

            // Rescanned so deleted projects stay out of the download, upload and merge lists.
            localTimelines = AbstractFSTask.findTimelines(context);
            remoteTimelines = AbstractDriveTask.findTimelines(mGoogleApiClient);

            List<Timeline> downloadList = new ArrayList<Timeline>();
            // A remote timeline is downloaded only when no equal local timeline exists and its
            // Drive folder_id is not in the deleted list.
            for (Timeline remote : remoteTimelines)
            {
                String folderId = FileCustomPropertiesManager.getDriveProperty(mGoogleApiClient, remote.getDriveId().asDriveFolder(), "folder_id");
                if (!localTimelines.contains(remote) && !deletedFoldersStorageMerged.hasItem(folderId))
                {
                    downloadList.add(remote);
                }
            }
            List<Timeline> uploadList = new ArrayList<Timeline>();

            // Mirror of the download rule: a local timeline is uploaded only when Drive has no
            // equal timeline and its folder_id is not in the deleted list.
            for (Timeline local : localTimelines)
            {
                String folderId = FileCustomPropertiesManager.getProperty(new File(local.directoryPath), "folder_id");
                if (!remoteTimelines.contains(local) && !deletedFoldersStorageMerged.hasItem(folderId))
                {
                    uploadList.add(local);
                }
            }
            List<TimelineMergeOperation> mergeList = new ArrayList<TimelineMergeOperation>();

            // Timelines found on both sides by Timeline equality are paired. indexOf picks the
            // first equal remote entry.
            for (Timeline local : localTimelines)
            {
                if (remoteTimelines.contains(local))
                {
                    TimelineMergeOperation operation = new TimelineMergeOperation();
                    operation.local = local;
                    operation.remote = remoteTimelines.get(remoteTimelines.indexOf(local));
                    operation.strategy = TimelineMergeOperation.MergeStrategy.Merge;
                    mergeList.add(operation);
                }
            }


            // Example: 2 downloads, 1 upload and 1 merge give a total of 4, so each finished
            // operation adds 25 percent, and the call just below reports 0.
            mTotalOperationsCount = downloadList.size() + uploadList.size() + mergeList.size();

            publishProgress();

            for (Timeline timeline : downloadList)
            {
                // Checked between operations, so a skip takes effect after the current one
                // finishes. Returning here keeps the conflicts collected so far.
                if (isShouldSkip)
                {
                    return;
                }
                OseLogger.logMessage(TAG, "Downloading timeline: " + timeline.getTitle());
                downloadTimeline(context, mGoogleApiClient, timeline);
                mCompletedOperationCount++;
                publishProgress();
            }

            for (Timeline timeline : uploadList)
            {
                if (isShouldSkip)
                {
                    return;
                }
                OseLogger.logMessage(TAG, "Uploading timeline: " + timeline.getTitle());
                uploadTimeline(mGoogleApiClient, timeline);
                mCompletedOperationCount++;
                publishProgress();
            }

            // Merges run last, and each calendar merge may append conflicts to lastConflicts.
            for (TimelineMergeOperation operation : mergeList)
            {
                if (isShouldSkip)
                {
                    return;
                }
                OseLogger.logMessage(TAG, "Merging timeline: " + operation.local.getTitle());
                mergeTimeLines(context, mGoogleApiClient,operation);
                mCompletedOperationCount++;
                publishProgress();
            }

            // When conflicts remain, the pass ends without calling ContinueMergingTask and leaves
            // them in lastConflicts.
            if (lastConflicts.size() == 0) //if no confilcts start merging project folder
            {
                if (isShouldSkip)
                {
                    return;
                }
                OseLogger.logMessage(TAG, "No conflicts found, finishing sync");
                // Hands the list, empty at this point, to ContinueMergingTask; cleanup() then sets
                // lastConflicts to null.
                ContinueMergingTask.continueMerging(mGoogleApiClient, lastConflicts);
                cleanup();
            }
            OseLogger.logMessage(TAG, "Sync is finished");
        }
    }

    /**
     * Finds or creates a folder in the Drive app folder named after the local directory's last
     * path segment. It then pushes that directory's contents into the folder.
     */
    private void uploadTimeline(GoogleApiClient mClient, Timeline timeline)
    {
        File localTimelineDirectory = new File(timeline.getDirectoryPath());
        DriveFolder newTimeline = AbstractDriveTask.findOrCreateFolder(mClient, AbstractDriveTask.getAppFolder(mClient), localTimelineDirectory.getName());
        AbstractDriveTask.pushLocalDirectory(mClient, new File(timeline.directoryPath), newTimeline);
    }

    /**
     * Creates the local timeline directory first. If creation throws, the stack trace is printed
     * and nothing is pulled, yet the caller still counts the operation as done.
     */
    private void downloadTimeline(Context context, GoogleApiClient mClient, Timeline timeline)
    {
        DriveFolder newTimeline = timeline.getDriveId().asDriveFolder();

        File localTemp = null;
        try
        {
            localTemp = AbstractFSTask.createTimeline(context, timeline);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        if (localTemp != null)
        {
            AbstractDriveTask.pullDirectory(mClient, localTemp, newTimeline);
        }
    }

    /**
     * Dispatches on the local timeline's type. Freestyle timelines get an integrity check on the
     * remote, then a merge whose IOException is only printed. Calendar timelines return conflicts
     * that are added to lastConflicts. Any other type does nothing.
     */
    private void mergeTimeLines(Context context, GoogleApiClient mClient, TimelineMergeOperation operation)
    {
        if (operation.local.getType() == Timeline.Type.Freestyle)
        {
            FreestyleSequenceChecker.checkIntegrity(mClient, operation.remote);
            try
            {
                FreestyleSequenceMerger.mergeTimelines(context, mClient, operation.local, operation.remote);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (operation.local.getType() == Timeline.Type.Calendar)
        {
            lastConflicts.addAll(CalendarSequenceMerger.mergeTimelines(context, mClient, operation.local, operation.remote));
        }
    }


    /**
     * Writes a random UUID as folder_id only when the folder has none, so an existing ID is never
     * replaced.
     */
    private static void injectProjectID(Timeline timeline)
    {
        File projectDir = new File(timeline.directoryPath);
        String key = FileCustomPropertiesManager.getProperty(projectDir, "folder_id");
        if (key == null)
        {
            FileCustomPropertiesManager.setProperty(projectDir, "folder_id", UUID.randomUUID().toString());
        }
    }


    /**
     * Projects without a folder_id are never deleted here.
     */
    private void deleteLocalProjects(List<Timeline> localTimelines, DeletedFoldersStorage deletedFoldersStorageMerged)
    {
        for (Timeline timeline : localTimelines)
        {
            String key = FileCustomPropertiesManager.getProperty(new File(timeline.directoryPath), "folder_id");
            if (key != null && deletedFoldersStorageMerged.hasItem(key))
            {
                OseLogger.logMessage(TAG, "Deleting local project: " + timeline.getTitle() + " with id: " + key);
                AbstractFSTask.deleteFileOrFolder(new File(timeline.directoryPath));
            }
        }
    }

    /**
     * Reads each folder_id from Drive properties. Folders without one are left in place.
     */
    private void deleteRemoteProjects(GoogleApiClient mGoogleApiClient, List<Timeline> remoteTimelines, DeletedFoldersStorage deletedFoldersStorageMerged)
    {
        for (Timeline timeline : remoteTimelines)
        {
            String key = FileCustomPropertiesManager.getDriveProperty(mGoogleApiClient, timeline.getDriveId().asDriveFolder(), "folder_id");
            if (key != null && deletedFoldersStorageMerged.hasItem(key))
            {
                OseLogger.logMessage(TAG, "Deleting remote project: " + timeline.getTitle() + " with id: " + key);
                AbstractDriveTask.deleteFolder(mGoogleApiClient, timeline.getDriveId().asDriveFolder());
            }
        }
    }

    /**
     * Reconciles the folder_id of a paired local and remote project, and the remote ID wins.
     * Differing IDs make the local copy take the remote one, and an ID found only locally is
     * copied to Drive. A missing local ID gets a fresh UUID that this call does not push to Drive.
     * Equal IDs leave both unchanged.
     */
    public static void mergeProjectIDs(GoogleApiClient mClient, Timeline local, Timeline remote)
    {
        String remoteID = FileCustomPropertiesManager.getDriveProperty(mClient, remote.getDriveId().asDriveFolder(), "folder_id");
        String localID = FileCustomPropertiesManager.getProperty(new File(local.directoryPath), "folder_id");
        if (remoteID != null && localID != null && !localID.equals(remoteID))
        {
            OseLogger.logMessage(TAG, "replacing local project ID with remote for:  " + local.getTitle() + " old local ID: " + localID + " remote ID: " + remoteID);
            FileCustomPropertiesManager.setProperty(new File(local.directoryPath), "folder_id", remoteID);
        }
        else if (localID != null && remoteID == null)
        {
            OseLogger.logMessage(TAG, "pushing local ID to remote for project: " + local.getTitle() + " local ID: " + localID);
            FileCustomPropertiesManager.setDriveProperty(mClient, remote.getDriveId().asDriveFolder(), "folder_id", localID);
        }
        else if (localID == null)
        {
            OseLogger.logMessage(TAG, "local ID is lost, setting new one for project: " + local.getTitle());
            injectProjectID(local);
        }
    }

    /**
     * Integer division truncates, so 1 of 3 done gives 100/3 = 33. A zero total reports 0 and
     * avoids dividing by zero.
     */
    private void publishProgress()
    {
        int progress = 0;
        if (mTotalOperationsCount != 0)
        {
            progress = (mCompletedOperationCount * 100 / mTotalOperationsCount);
        }

        if (mListener != null)
        {
            mListener.onProgressUpdate(progress);
        }
    }


}
