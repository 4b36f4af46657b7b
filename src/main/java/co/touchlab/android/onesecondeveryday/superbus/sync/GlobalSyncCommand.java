/*
 * Runs a two-way sync between local timelines and clips and their copies on Drive, in a fixed
 * order inside callDriveCommand. First updateTimelines matches local Timeline rows with the Drive
 * timeline folders, renaming, deleting or attaching a Drive id. Then clips modified on Drive since
 * the last pull are compared with local clips by timeline name, file name and MD5 to build a
 * download list and an upload list. Downloads are recorded in the database and moved into place in
 * one transaction, and uploads go into per-timeline Drive folders. The pull timestamp is saved
 * only after every step returns, so a thrown exception makes the next run start from the earlier
 * timestamp.
 */
package co.touchlab.android.onesecondeveryday.superbus.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.data.DayQueryHelper;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.drive.DriveFileInfo;
import co.touchlab.android.onesecondeveryday.drive.DriveManager;
import co.touchlab.android.onesecondeveryday.helper.CompilationsManager;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.helper.ThumbnailHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.util.MD5;
import co.touchlab.android.superbus.Command;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.j256.ormlite.dao.Dao;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Compares local timelines and clips with those on Drive, downloads clips that don't exist locally
 * and uploads local clips that don't exist on Drive.
 * Downloaded files go to a temporary location first and are moved into place once the database is updated.
 */
public class GlobalSyncCommand extends AbstractGoogleDriveCommand
{
    /**
     * Action of the broadcast sent once per local timeline after timeline reconciliation, with
     * that Timeline in the "timeline" extra.
     */
    public static final String GlobalSyncCommand_COMPLETE = "co.touchlab.android.onesecondeverday.action.GlobalSyncCommand_COMPLETE";
    public static final String SYNC_PREFS = "sync.drive";
    public static final long FULL_SYNC_TIMESTAMP = 0L;
    /**
     * Used in uploadClips to cut the day part out of clip names such as "ose_123.mp4".
     */
    public static final String OSE_CLIP_PREFIX = "ose_";
    public static final int CORRUPT_DATABASE = 404;

    @Override
    public String logSummary()
    {
        return "Global sync. Cross fingers.";
    }

    @Override
    public boolean same(Command command)
    {
        // Any GlobalSyncCommand counts as the same as any other, since the command carries no
        // per-instance fields.
        return command instanceof GlobalSyncCommand;
    }

    @Override
    public void callDriveCommand(final Context context) throws TransientException, PermanentException {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        long lastSyncTimestamp = appPreferences.lastSyncPullTimestamp();
        // Taken before any Drive or disk work, so a clip changed while the sync runs is newer than
        // the saved value and is picked up by the next run.
        long newSyncTimestamp = System.currentTimeMillis();

        DriveManager driveManager = new DriveManager(context);
        com.google.api.services.drive.model.File ourTimelinesDir = driveManager.getTimelineDir();

        // A SQLException from timeline reconciliation is wrapped in a RuntimeException, so it
        // leaves as neither a TransientException nor a PermanentException.
        try {
            updateTimelines(context, driveManager, ourTimelinesDir);
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }

        //Compare clips on drive with local clips
        Date lastSyncDate = new Date(lastSyncTimestamp);
        TouchlabLog.d(GlobalSyncCommand.class, "Getting all modified clips on Drive after: " + lastSyncDate);
        // Only clips modified on Drive after the last pull are listed, so the comparisons below
        // never see older Drive files.
        List<DriveFileInfo> driveFiles = driveManager.getAllModifiedClipsOnDrive(ourTimelinesDir, lastSyncTimestamp);

        java.io.File rootDir = null;
        java.io.File ourTimelinesLocalDir = null;
        List<DirectoryStructure.SoftClipReference> localFiles = null;
        try
        {
            rootDir = context.getFilesDir();
            ourTimelinesLocalDir = DirectoryStructure.getDir(rootDir, "timelines");
            TouchlabLog.d(GlobalSyncCommand.class, "Creating a list of clips that haven't been updated since: " + lastSyncTimestamp);
            // The local listing gets the same timestamp as the Drive query, so both lists are
            // bounded by the last pull.
            localFiles = DirectoryStructure.getListOfClipsInRootDir(context, lastSyncTimestamp);
        }
        catch (IOException e)
        {
            throw new PermanentException("Trouble getting files from local storage", e);
        }


        List<DriveFileInfo> downloadList = new ArrayList<>();
        TouchlabLog.d(GlobalSyncCommand.class, "Comparing the list of files on drive with the files on local.");
        // A Drive clip goes into downloadList when no local clip has the same timeline and file
        // name, or when the MD5 differs or can't be computed.
        buildDownloadList(driveFiles, localFiles, downloadList);

        List<DirectoryStructure.SoftClipReference> uploadList = new ArrayList<>();
        TouchlabLog.d(GlobalSyncCommand.class, "Comparing the list of files locally with the files on drive");
        // The mirror check: a local clip is uploaded unless a Drive clip with the same names and
        // the same MD5 exists; a clip whose checksums differ ends up in both lists.
        buildUploadList(driveFiles, localFiles, uploadList);

        //Download files from Drive
        TouchlabLog.d(GlobalSyncCommand.class, "Start downloading the files from drive");
        // Downloads run before uploads, so a clip that is in both lists is overwritten locally
        // before the upload step reads it from disk.
        downloadFilesFromDriveAndUpdateApp(driveManager, context, ourTimelinesLocalDir, downloadList);

        //Upload Files to Drive
        TouchlabLog.d(GlobalSyncCommand.class, "Start uploading the clips to drive");
        uploadClips(driveManager, context, ourTimelinesDir, uploadList);

        // Reached only if reconciliation, downloads and uploads all returned without throwing.
        appPreferences.updateLastSyncPullTimestamp(newSyncTimestamp);
        Date newSyncDate = new Date(newSyncTimestamp);
        TouchlabLog.d(GlobalSyncCommand.class, "Sync is done at: "+newSyncDate);
    }

    /**
     * For each local timeline that has a driveId, finds the Drive folder with that id. If its
     * title differs, the timeline is renamed locally; if there is no such folder, the timeline is
     * deleted locally. A timeline without a driveId takes the id of a Drive folder with the same
     * title. Every local timeline is broadcast as complete, and the fetched Drive folder list is
     * returned.
     */
    private List<com.google.api.services.drive.model.File> updateTimelines(final Context context, DriveManager driveManager, final com.google.api.services.drive.model.File ourTimelinesDir) throws
            SQLException, PermanentException, TransientException {
        List<com.google.api.services.drive.model.File> driveTimelineDirs;
        driveTimelineDirs = driveManager.getListOfFilesInDir(ourTimelinesDir);
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        final Dao<Timeline, ?> timelineDao  = databaseHelper.getDao(Timeline.class);
        final List<Timeline> localTimelines = timelineDao.queryForAll();
        for(final Timeline timeline:localTimelines)
        {
            if(!TextUtils.isEmpty(timeline.driveId))
            {
                boolean hasDriveDir = false;
                for(final com.google.api.services.drive.model.File timelineDriveDir:driveTimelineDirs)
                {
                    if(TextUtils.equals(timelineDriveDir.getId(), timeline.driveId))
                    {
                        hasDriveDir = true;
                        if(!TextUtils.equals(timelineDriveDir.getTitle(), timeline.name))
                        {
                            //update locally
                            final DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, timeline);
                            final java.io.File dir = directoryStructure.timelineDir;
                            // The row update and folder rename run in one transaction; a failing
                            // compilation update is only logged, so it doesn't roll back the
                            // rename.
                            databaseHelper.callInTransactionIfNotInTransaction(new Callable<Object>()
                            {
                                @Override
                                public Object call() throws Exception
                                {
                                    TouchlabLog.i(GlobalSyncCommand.class, "Renaming timeline '"+timeline.name+"' to '"+timelineDriveDir.getTitle()+"'");
                                    String oldName = timeline.name;
                                    String newName = timelineDriveDir.getTitle();
                                    timeline.name = timelineDriveDir.getTitle();
                                    timelineDao.update(timeline);
                                    // The new folder name is the digest of the new name, which is
                                    // why it is computed after timeline.name is reassigned.
                                    dir.renameTo(new java.io.File(dir.getParentFile(), timeline.makeNameDigest()));
                                    try
                                    {
                                        CompilationsManager.updateCompilationCategory(context, oldName, newName);
                                    }
                                    catch (Exception e)
                                    {
                                        TouchlabLog.e(GlobalSyncCommand.class, e);
                                    }
                                    return null;
                                }
                            });
                        }
                    }

                }
                // A driveId with no matching Drive folder is taken to mean the timeline was
                // removed on Drive.
                if(!hasDriveDir)
                {
                    //delete it locally
                    databaseHelper.callInTransactionIfNotInTransaction(new Callable<Object>()
                    {
                        @Override
                        public Object call() throws Exception
                        {
                            TouchlabLog.w(GlobalSyncCommand.class, "Deleting local timeline "+timeline.name);
                            DayQueryHelper.deleteClipsForTimeline(context, timeline);
                            timelineDao.delete(timeline);
                            final DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, timeline);
                            final java.io.File dir = directoryStructure.timelineDir;
                            // The time suffix keeps repeated deletions of timelines with the same
                            // folder name from colliding in deletedDir.
                            java.io.File moveTo = new java.io.File(DirectoryStructure.deletedDir, dir.getName()+"_"+System.currentTimeMillis());
                            dir.renameTo(moveTo);
                            return null;
                        }
                    });

                }
            }else
            {
                // The loop doesn't stop at the first match, so with duplicate Drive titles the row
                // is updated once per match and the last folder's id is kept.
                for(final com.google.api.services.drive.model.File timelineDriveDir:driveTimelineDirs)
                {
                    if(TextUtils.equals(timelineDriveDir.getTitle(), timeline.name))
                    {
                        timeline.driveId = timelineDriveDir.getId();
                        timelineDao.update(timeline);
                        TouchlabLog.d(GlobalSyncCommand.class, "Set '"+timeline.name+"' id to '"+timeline.driveId+"'");
                    }

                }
            }
            // Sent for every local timeline, including ones just deleted.
            broadcastComplete(context, timeline);
        }
        return driveTimelineDirs;
    }

    /**
     * Downloads each listed clip to tempDlDir, builds a thumbnail from the temp copy, writes the
     * clip row, then moves both files into the timeline's dirs inside one transaction.
     * tempTimeline tracks the current parent name, so a "synced_timeline" broadcast fires whenever
     * the parent changes and once at the end; unsorted input can broadcast one timeline several
     * times. Any failure throws, and the remaining files are not processed.
     */
    private boolean downloadFilesFromDriveAndUpdateApp(DriveManager driveManager, final Context context, java.io.File ourTimelinesLocalDir, List<DriveFileInfo> downloadList) throws TransientException, PermanentException
    {
        Timeline tempTimeline = null;
        //Download Files one by one and add them to the database
        for(final DriveFileInfo dfi:downloadList)
        {

           if(tempTimeline == null)
           {
               tempTimeline = new Timeline(dfi.parentName);
           }
            else if(!tempTimeline.name.equals(dfi.parentName))
           {
               broadcastSyncedTimeline(context, tempTimeline);
               tempTimeline = new Timeline(dfi.parentName);
           }



            DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, dfi.parentName);
            final String clipName = dfi.fileName;
            // A null clip name gives a null thumbnail name, which the check below then rejects.
            String thumbnailName = clipName == null ? null : ThumbnailHelper.getThumbnailNameFromVideoName(clipName);
            // Drive names become local path parts, so names that could leave clipsDir or
            // thumbnailsDir are skipped.
            if(!isPlainFileName(clipName) || !isPlainFileName(thumbnailName))
            {
                TouchlabLog.w(GlobalSyncCommand.class, "Skipping Drive file with unexpected name: " + clipName);
                continue;
            }
            // The time suffix keeps a new temp file from clashing with one left by an earlier run.
            java.io.File clipTempFile = new java.io.File(DirectoryStructure.tempDlDir, clipName+System.currentTimeMillis());
            final java.io.File clipFile = new java.io.File(directoryStructure.clipsDir, clipName);
            java.io.File thumbnailTempFile = new java.io.File(DirectoryStructure.tempDlDir, thumbnailName+System.currentTimeMillis());
            final java.io.File thumbnailFile = new java.io.File(directoryStructure.thumbnailsDir, thumbnailName);

            TouchlabLog.i(GlobalSyncCommand.class, "Downloading file: " + clipName);
            TouchlabLog.d(GlobalSyncCommand.class, "clipTempFile: " + clipTempFile.getAbsolutePath());
            TouchlabLog.d(GlobalSyncCommand.class, "clipFile: " + clipFile.getAbsolutePath());
            TouchlabLog.d(GlobalSyncCommand.class, "thumbnailTempFile: " + thumbnailTempFile.getAbsolutePath());
            TouchlabLog.d(GlobalSyncCommand.class, "thumbnailFile: " + thumbnailFile.getAbsolutePath());
            //download video
            if (dfi.downloadUrl != null && dfi.downloadUrl.length() > 0)
            {
                driveManager.downloadFileFromDrive(dfi, clipTempFile);
            }

            //create thumbnail
            try
            {
                TouchlabLog.d(GlobalSyncCommand.class, "Creating thumbnail for new video");
                // Runs on the temp copy, so the thumbnail exists before anything is moved into the
                // timeline's dirs.
                ThumbnailHelper.createVideoThumbnail(context, clipTempFile.getAbsolutePath(), thumbnailTempFile);
            }
            catch (IOException e)
            {
                throw new PermanentException("Problems creating thumbnail from local file", e);
            }

            //add clip to the database
            final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            final com.j256.ormlite.misc.TransactionManager transactionManager = dbHelper.createTransactionManager();
            String fileName = clipName;
            // The day comes from the text between the first "_" and ".mp4", e.g. "ose_123.mp4"
            // gives substring(4, 7) = "123" = 123. A name without these markers or with a
            // non-numeric middle throws outside the try below.
            int dayRepresentation = Integer.parseInt(fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf(".mp4")));
            TouchlabLog.d(GlobalSyncCommand.class, "Updating Database with new clip details");
            try {
                // The row is written before the files move, so a failed move throws inside the
                // transaction and rolls the row back, and no row is left pointing at files that
                // never arrived.
                transactionManager.callInTransaction(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if(TextUtils.equals(dfi.parentName.toLowerCase(), "another"))
                        {
                            System.out.println("Oh boy");
                        }
                        // The timeline is found or created by Drive folder name, and gets the
                        // Drive parent id only if it has none yet.
                        Timeline timeline = dbHelper.findOrCreateTimelineByName(dfi.parentName);
                        if(TextUtils.isEmpty(timeline.driveId))
                        {
                            timeline.driveId = dfi.parentId;
                            dbHelper.getDao(Timeline.class).update(timeline);
                        }
                        TouchlabLog.d(GlobalSyncCommand.class, "Timeline exists locally, add clip info to the database");

                        dbHelper.insertUpdateClip(timeline, dayRepresentation, clipName, thumbnailFile.getAbsolutePath());

                        //If we have file record database entries, we can move the files into local storage
                        moveFileOrThrow(thumbnailTempFile, thumbnailFile);
                        moveFileOrThrow(clipTempFile, clipFile);

                        return null;
                    }
                });
            }catch (Exception e)
            {
                throw new PermanentException("Unable to add file to the databases/local storage", e);
            }
        }
        if(tempTimeline != null)
        {
            broadcastSyncedTimeline(context, tempTimeline);
        }
        return true;
    }

    /**
     * Rejects null, empty, "." and "..", and any name with '/', '\\', NUL or the platform
     * separator; e.g. "../x.mp4" fails on '/', while "ose_123.mp4" passes.
     */
    private static boolean isPlainFileName(String name)
    {
        if(TextUtils.isEmpty(name) || name.equals(".") || name.equals(".."))
            return false;
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0 && name.indexOf(java.io.File.separatorChar) < 0;
    }

    private static void broadcastSyncedTimeline(Context context, Timeline timeline)
    {
        // Uses the same "synced_timeline" action that UpdateTimelineCommand broadcasts.
        Intent intent = new Intent().setAction("synced_timeline").putExtra("timeline",timeline);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uploads each listed clip into the Drive folder named after its timeline. The file is looked
     * up again through DirectoryStructure.getClip for the day parsed from its name, rather than
     * taken from the reference. An upload whose result has an empty id throws TransientException
     * and stops the remaining uploads, so the pull timestamp is not advanced.
     */
    private boolean uploadClips(DriveManager driveManager, Context context, com.google.api.services.drive.model.File ourTimelinesDir, List<DirectoryStructure.SoftClipReference> uploadList) throws TransientException, PermanentException
    {
        //Upload local clips back to drive
        for(DirectoryStructure.SoftClipReference localClipRef:uploadList)
        {
            String name = localClipRef.clipFile.getName();
            Timeline localTimeline = localClipRef.timeline;
            String fileName = name;
            // The text after the last "ose_" up to ".mp4" is the day representation, e.g.
            // "ose_123.mp4" gives "123".
            String dayHash = fileName.substring(fileName.lastIndexOf(OSE_CLIP_PREFIX) + OSE_CLIP_PREFIX.length(), fileName.indexOf(".mp4"));
            DmyDate day = DmyDate.dmyDateFromRepresentation(dayHash);

            //Get timeline associated to the clip
            TouchlabLog.d(GlobalSyncCommand.class, "Get timeline associated to the clip");
            com.google.api.services.drive.model.File userTimelineDir = driveManager.findOrAddSubDir(ourTimelinesDir, localTimeline.name);

            DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, localTimeline);

            java.io.File clip = directoryStructure.getClip(day);

            TouchlabLog.d(GlobalSyncCommand.class, "Uploading file to drive: " + clip.getAbsolutePath());
            com.google.api.services.drive.model.File uploadedFileOnDrive = driveManager.uploadFileToDrive(clip, userTimelineDir);

            //Check that the upload produced a file on Drive
            if (TextUtils.isEmpty(uploadedFileOnDrive.getId()))
            {
                throw new TransientException("Failed to upload clip to Drive");
            }
        }
        return false;
    }

    /**
     * For each local clip, stops at the first Drive entry with the same file name and timeline
     * name and compares MD5s in lowercase. A null Drive checksum or an unreadable local file is
     * logged and leaves alreadyOnDrive false, so the clip is uploaded.
     */
    private void buildUploadList(List<DriveFileInfo> modifiedOnDrive, List<DirectoryStructure.SoftClipReference> localList, List<DirectoryStructure.SoftClipReference> uploadList)
    {
        //Files on local device that don't exist on drive or whose md5 differs from the drive copy
        for(DirectoryStructure.SoftClipReference localClipRef:localList)
        {
            boolean alreadyOnDrive = false;
            String localTimelineName = localClipRef.timeline.name;

            for(DriveFileInfo driveFileInfo:modifiedOnDrive)
            {
                String remoteTimelineName = driveFileInfo.parentName;


                if(localClipRef.clipFile.getName().equals(driveFileInfo.fileName) &&
                        localTimelineName.equals(remoteTimelineName))
                {
                    //compute md5
                    try {
                        alreadyOnDrive = TextUtils.equals(driveFileInfo.md5Checksum.toLowerCase(), md5FromFile(localClipRef.clipFile).toLowerCase());
                    }catch(Exception e) {
                        TouchlabLog.e(GlobalSyncCommand.class, e);
                    }
                    break;
                }
            }
            if(!alreadyOnDrive)
                uploadList.add(localClipRef);
        }
    }

    /**
     * Reads the whole file through MD5.encode; callers lowercase both sides before comparing.
     */
    private String md5FromFile(java.io.File localFile) throws IOException {
        FileInputStream localInp = new FileInputStream(localFile);
        String localMd5 = MD5.encode(localInp);
        localInp.close();
        return localMd5;
    }

    /**
     * For each Drive clip, stops at the first local clip with the same timeline and file name and
     * compares MD5s in lowercase. Any exception while comparing is logged and leaves alreadyLocal
     * false, so the Drive copy is downloaded.
     */
    private void buildDownloadList(List<DriveFileInfo> modifiedOnDrive, List<DirectoryStructure.SoftClipReference> localList, List<DriveFileInfo> downloadList)
    {
        //Files on drive that don't exist on local device or whose md5 differs from the local copy
        for(DriveFileInfo driveFileInfo:modifiedOnDrive)
        {
            boolean alreadyLocal = false;

            for(DirectoryStructure.SoftClipReference localFile:localList)
            {
                String remoteTimelineName = driveFileInfo.parentName;
                String localTimelineName = localFile.timeline.name;

                if(remoteTimelineName.equals(localTimelineName) &&
                        driveFileInfo.fileName.equals(localFile.clipFile.getName()))
                {
                    //compute md5
                    try {
                        alreadyLocal = TextUtils.equals(driveFileInfo.md5Checksum.toLowerCase(), md5FromFile(localFile.clipFile).toLowerCase());
                    }catch(Exception e) {
                        TouchlabLog.e(GlobalSyncCommand.class, e);
                    }
                    break;
                }
            }

            if(!alreadyLocal)
                downloadList.add(driveFileInfo);
        }
    }

    /**
     * Deletes an existing target first, because File.renameTo can fail onto an existing file. A
     * failed rename becomes an IOException that rolls back the caller's transaction.
     */
    private void moveFileOrThrow(java.io.File from, java.io.File to) throws IOException {
        if(to.exists())
        {
            to.delete();
        }
        boolean moved = from.renameTo(to);
        if(!moved)
            throw new IOException(String.format(Locale.US, "Unable to move %1$s to %2$s", from.getAbsolutePath(), to.getAbsolutePath()));
    }

    /**
     * Sends GlobalSyncCommand_COMPLETE through LocalBroadcastManager, so only receivers in this
     * process get it.
     */
    private void broadcastComplete(Context context, Timeline timeline)
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent updatedIntent = new Intent(GlobalSyncCommand_COMPLETE);
        updatedIntent.putExtra("timeline", timeline);
        lbm.sendBroadcast(updatedIntent);
    }
}
