/*
 * Moves clips from old-format timelines into the per-day clip storage of the app's Drive folder.
 * There are two sources: local timelines from LocalTimelineMigrationHelper, and the subfolders of
 * a Drive folder named "Timelines". For each timeline, clips named with the "ose_" prefix are
 * collected into PortingFolderHolder objects and sorted. Each clip then goes through
 * GrabOldClipCreateThumb to get a local clip file and thumbnail, which are handed to
 * AbstractClipMakerTask.saveDayClip. A preference flag marks the local port as done and a
 * "PortDone" Drive folder marks the Drive port as done, so later runs skip both unless forced.
 * Each clip's progress is posted on the event bus, and so is the finished task.
 */
package co.touchlab.android.onesecondeveryday.tasks.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.ffmpeg.Imager;
import co.touchlab.android.onesecondeveryday.helper.ThumbnailHelper;
import co.touchlab.android.onesecondeveryday.log.RemoteLog;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.util.LocalTimelineMigrationHelper;
import co.touchlab.android.threading.errorcontrol.NetworkException;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PortOldSyncTask extends AbstractDriveTask
{

    /**
     * Name of the Drive subfolder, under the app folder, that holds the old timelines; each of its
     * children is treated as one timeline.
     */
    public static final String OLD_TIMELINES_DIR_NAME = "Timelines";
    /**
     * Old clip names are this prefix, then a day string, then a '.' extension; names without it
     * are skipped.
     */
    public static final String OSE_PREFIX = "ose_";
    /**
     * Used only to timestamp the start and finish lines in the remote log.
     */
    private static DateFormat logDateFormat = new SimpleDateFormat("yyyy - MM - dd HH:mm:ss");
    /**
     * When true, porting runs even if it was already marked done, as long as old data still
     * exists.
     */
    private final boolean force;

    public PortOldSyncTask(boolean force)
    {
        this.force = force;
    }

    /**
     * Enqueues a port on the persistent "portQueue" unless a PortOldSyncTask is already queued
     * there, so repeated calls don't stack duplicate ports.
     */
    public static void runPort(Context context, boolean force)
    {
        TaskQueue lastQueue = TaskQueue.loadQueue(context, "portQueue");
        boolean tasksOfType = TaskQueueHelper.hasTasksOfType(lastQueue, PortOldSyncTask.class);
        if(!tasksOfType)
            lastQueue.execute(new PortOldSyncTask(force));

    }


    /**
     * Set to true once either port path finishes its timeline loop; listeners can read it from the
     * task posted in onComplete.
     */
    public boolean didPorting = false;

    @Override
    protected void runDriveOperation(Context context, GoogleApiClient client) throws Throwable
    {

        RemoteLog.log("Start Porting - " + logDateFormat.format(new Date()));

        DriveFolder oseFolder = getAppFolder(client);
        List<Timeline> oldLocalTimelines = LocalTimelineMigrationHelper.getOldLocalTimelines(context);


        DriveFolder oldTimelines = findFolder(client, oseFolder, OLD_TIMELINES_DIR_NAME);

        boolean didPortLocal = AppPreferences.getInstance(context).isLocalPortDone();
        DriveFolder areWeDone = findFolder(client, oseFolder, "PortDone");

        // Local port needs old local timelines plus either force or a missing done flag. Drive
        // port needs the old "Timelines" folder plus either force or a missing "PortDone" marker
        // folder.
        boolean portLocal = !oldLocalTimelines.isEmpty() && (force || !didPortLocal);
        boolean portDrive = oldTimelines != null && (force || areWeDone == null);

        RemoteLog.log("Should port local: " + portLocal + ", should port drive: " + portDrive + " oldTimelines: " + (oldTimelines == null ? false : true));

        if(portLocal)
        {
            portLocalTimelines(context, client, oseFolder, oldLocalTimelines);
            Crashlytics.logException(new Throwable("Local porting done"));
        }

        if(portDrive)
        {
            // Runs the folder dump inline on the same client, so the remote log lists the whole
            // app folder tree before any Drive clips are copied.
            new ReadAllDataTask().runDriveOperation(context, client);
            portDriveTimelines(context, client, oseFolder, oldTimelines);
            // Logs are uploaded after a Drive port only; handleError uploads them on failure.
            sendLogs(context);
            Crashlytics.logException(new Throwable("Drive porting done"));
        }
    }

    /**
     * Logs the finish time and uploads the remote log; any upload exception is only logged, so it
     * never fails the port.
     */
    private void sendLogs(Context context) throws Throwable
    {
        try
        {
            RemoteLog.log("Finish Porting - " + logDateFormat.format(new Date()));
            String sendLog = RemoteLog.sendLog(context, "Porting Done");
            Crashlytics.log("Sending logs: " + sendLog);
        }
        catch(Exception e)
        {
            TouchlabLog.w(PortOldSyncTask.class, "Failed when uploading custom log to server");
        }
    }

    /**
     * For each old Drive timeline folder, finds or creates its Calendar-prefixed replacement,
     * collects its "ose_" clips and ports them. The "PortDone" marker is created only after every
     * folder has been processed.
     */
    private void portDriveTimelines(Context context, GoogleApiClient client, DriveFolder oseFolder, DriveFolder oldTimelines) throws NetworkException, IOException
    {
        TouchlabLog.sendAnalytics(context, "onboarding", "running_port", String.valueOf(OseApplication.version), null);

        Crashlytics.log(Log.WARN, "PortOldSyncTask", "porting drive now!!");
        List<PortingFolderHolder> timelineList = fillOldFolders(client, oldTimelines);

        for(PortingFolderHolder portingFolderHolder : timelineList)
        {
            String message = "Copy timeline: " + portingFolderHolder.title;
            TouchlabLog.w(PortOldSyncTask.class, message);
            RemoteLog.log(message);

            DriveFolder newFolder = findOrCreateFolder(client, oseFolder, Timeline.addPrefix(portingFolderHolder.title, Timeline.Type.Calendar));
            //TODO Couldn't find easier way to get a timeline object. Maybe an extra constructor?
            Timeline newTimeline = new Timeline(newFolder.getDriveId(), newFolder.getMetadata(client).await().getMetadata().getTitle(), 0l, Timeline.Type.Calendar);

            DriveFolder oldFolder = Drive.DriveApi.getFolder(client, portingFolderHolder.driveId);
            DriveApi.MetadataBufferResult bufferResult = oldFolder.listChildren(client).await();
            MetadataBuffer clipsBuffer = bufferResult.getMetadataBuffer();
            List<PortingFolderHolder> oldClips = new ArrayList<PortingFolderHolder>();
            try
            {
                for(Metadata clip : clipsBuffer)
                {
                    String clipTitle = clip.getTitle();
                    if(!StringUtils.startsWith(clipTitle, OSE_PREFIX))
                    {
                        String message1 = "Didn't start with OSE prefix: " + clipTitle;
                        TouchlabLog.d(PortOldSyncTask.class, message1);
                        RemoteLog.log(message1);
                        continue;
                    }
                    try
                    {
                        PortingFolderHolder file = new PortingFolderHolder(clipTitle, clip.getDriveId());
                        // The day string is the text between the prefix and the first '.', e.g.
                        // "ose_X.mp4" gives "X". A name with no '.' makes substring throw, and the
                        // clip is logged and skipped.
                        file.day = DayHelper.fromString(clipTitle.substring(OSE_PREFIX.length(), clipTitle.indexOf('.')));
                        oldClips.add(file);
                    }
                    catch(Exception e)
                    {
                        String message1 = "Failed parsing: " + clipTitle;
                        TouchlabLog.e(PortOldSyncTask.class, message1, e);
                        RemoteLog.log(message1);
                        RemoteLog.log(TouchlabLog.pullStackTrace(e));
                        Crashlytics.logException(e);
                    }
                }
            }
            finally
            {
                // The metadata buffer must be released even if parsing throws.
                clipsBuffer.release();
            }
            sortAndBeginPorting(context, client, newTimeline, oldClips);
        }

        didPorting = true;
        findOrCreateFolder(client, oseFolder, "PortDone");
    }

    /**
     * Ports each old local timeline into a Drive folder with the same title, keeping its
     * last-access time and type. The preference flag is set only after every timeline has been
     * processed.
     */
    private void portLocalTimelines(Context context, GoogleApiClient client, DriveFolder oseFolder, List<Timeline> oldLocalTimelines) throws IOException, NetworkException
    {
        TouchlabLog.sendAnalytics(context, "onboarding", "running_local_port", String.valueOf(OseApplication.version), null);

        Crashlytics.log(Log.WARN, "PortOldSyncTask", "porting local now!!");
        for(Timeline timeline : oldLocalTimelines)
        {
            TouchlabLog.w(PortOldSyncTask.class, "Copy timeline: " + timeline.getTitle());

            DriveFolder newFolder = findOrCreateFolder(client, oseFolder, timeline.getTitle());
            //TODO Couldn't find easier way to get a timeline object. Maybe an extra constructor?
            Timeline newTimeline = new Timeline(newFolder.getDriveId(), timeline.getTitle(), timeline.lastAccessed, timeline.getType());

            List<PortingFolderHolder> oldClips = new ArrayList<PortingFolderHolder>();

            String clipsPath = LocalTimelineMigrationHelper.getClipsPath(context, newTimeline);

            File oldFolder = new File(clipsPath);
            // A missing clip directory is reported and that timeline is skipped; its Drive folder
            // has already been found or created above.
            if(!oldFolder.exists())
            {
                Crashlytics.logException(new RuntimeException("Old local timeline doesn't exist: " + clipsPath));
                continue;
            }
            for(File file : oldFolder.listFiles())
            {
                String clipTitle = file.getName();
                if(!StringUtils.startsWith(clipTitle, OSE_PREFIX))
                {
                    String message1 = "Didn't start with OSE prefix: " + clipTitle;
                    TouchlabLog.w(PortOldSyncTask.class, message1);
                    continue;
                }

                try
                {
                    TouchlabLog.d(PortOldSyncTask.class, "Creating holder for: " + clipTitle);

                    // The thumbnail is looked up per clip name, so the local path reuses existing
                    // thumbnails instead of generating new ones.
                    File thumbFile = LocalTimelineMigrationHelper.getThumbnailForClip(context, newTimeline, clipTitle);

                    PortingFolderHolder clip = new PortingFolderHolder(clipTitle, file, thumbFile);
                    clip.day = DayHelper.fromString(clipTitle.substring(OSE_PREFIX.length(), clipTitle.indexOf('.')));
                    oldClips.add(clip);

                    RemoteLog.log("Finished parsing: " + newTimeline.getTitle() + "/" + clipTitle);
                }
                catch(Exception e)
                {
                    RemoteLog.log("Failed parsing: " + newTimeline.getTitle() + "/" + clipTitle);
                    RemoteLog.log(TouchlabLog.pullStackTrace(e));
                    TouchlabLog.e(PortOldSyncTask.class, "Failed parsing: " + newTimeline.getTitle() + "/" + clipTitle, e);
                    Crashlytics.logException(e);
                }
            }
            sortAndBeginPorting(context, client, newTimeline, oldClips);
        }

        didPorting = true;
        AppPreferences.getInstance(context).setLocalPortDone();
    }

    /**
     * Ports clips one at a time in descending title order. Each clip is posted to the event bus
     * with porting true before the work and porting false afterwards, so listeners can show
     * progress.
     */
    private void sortAndBeginPorting(Context context, GoogleApiClient client, Timeline newTimeline, List<PortingFolderHolder> oldClips) throws NetworkException, IOException
    {
        String message = "Sorting: " + newTimeline.getTitle();
        TouchlabLog.d(PortOldSyncTask.class, message);
        RemoteLog.log(message);

        Collections.sort(oldClips, new Comparator<PortingFolderHolder>()
        {
            @Override
            public int compare(PortingFolderHolder lhs, PortingFolderHolder rhs)
            {
                // Reversed operands give descending string order, e.g. "ose_b.mp4" comes before
                // "ose_a.mp4".
                return rhs.title.compareTo(lhs.title);
            }
        });


        for(PortingFolderHolder cf : oldClips)
        {
            try
            {
                cf.day.porting = true;
                EventBusExt.getDefault().post(cf);

                if(cf.day == null)
                {
                    RemoteLog.log("day is null for: " + cf.title);
                    continue;
                }

                // A day folder that already exists in the new timeline is skipped, so a rerun or
                // forced port doesn't copy the same day twice.
                DriveFolder existingDay = findFolder(client, getTimelineFolder(client, newTimeline), cf.day.getClipId());
                if(existingDay != null)
                {
                    String message1 = "Today folder already exists, so continue! " + cf.day.toString();
                    TouchlabLog.i(PortOldSyncTask.class, message1);
                    RemoteLog.log(message1);
                    continue;
                }

                TouchlabLog.d(PortOldSyncTask.class, "Creating/getting thumb for: " + cf.day.toString());
                GrabOldClipCreateThumb grabOldClipCreateThumb = new GrabOldClipCreateThumb(context, client, cf).invoke();
                final File copyFileLocal = grabOldClipCreateThumb.getCopyFileLocal();
                final File thumbLocal = grabOldClipCreateThumb.getThumbLocal();

                TouchlabLog.d(PortOldSyncTask.class, "Saving clip for: " + cf.day.toString());
                AbstractClipMakerTask.saveDayClip(context, client, newTimeline, cf.day, copyFileLocal, thumbLocal);
                TouchlabLog.w(PortOldSyncTask.class,"Completed: " + newTimeline.getTitle() + "/" + cf.day.toString());
                RemoteLog.log("Completed: " + newTimeline.getTitle() + "/" + cf.day.toString());
                // Set only after saveDayClip returns, so the final event in finally reports the
                // clip as present.
                cf.day.hasClip = cf.day.hasThumb = true;
            }
            catch(Exception e)
            {
                TouchlabLog.w(PortOldSyncTask.class, "Crash", e);
                Crashlytics.logException(e);
                RemoteLog.log(TouchlabLog.pullStackTrace(e));
            }
            finally
            {
                cf.day.porting = false;
                EventBusExt.getDefault().post(cf);
            }
        }
    }

    /**
     * Wraps every child of the old "Timelines" folder as a holder with its title and Drive id;
     * children are not filtered by type here.
     */
    private List<PortingFolderHolder> fillOldFolders(GoogleApiClient client, DriveFolder oldTimelines)
    {
        List<PortingFolderHolder> oldFolders = new ArrayList<PortingFolderHolder>();
        DriveApi.MetadataBufferResult bufferResult = oldTimelines.listChildren(client).await();
        MetadataBuffer metadataBuffer = bufferResult.getMetadataBuffer();
        try
        {
            for(Metadata data : metadataBuffer)
            {
                PortingFolderHolder file = new PortingFolderHolder(data.getTitle(), data.getDriveId());
                oldFolders.add(file);
            }
        }
        finally
        {
            metadataBuffer.release();
        }
        return oldFolders;
    }

    /**
     * Tries to upload the logs on any failure and ignores errors from the upload itself.
     */
    @Override
    protected boolean handleError(Context context, Throwable e)
    {
        try
        {
            sendLogs(context);
        }
        catch(Throwable e1)
        {
        }
        return true;
    }

    @Override
    protected void onComplete(Context context)
    {
        // Posts the task itself, so subscribers can check didPorting.
        EventBusExt.getDefault().post(this);
    }

    /**
     * Describes one old timeline or clip. The Drive constructor sets driveId; the local
     * constructor sets clipFile and thumbFile. A non-null clipFile is what makes
     * GrabOldClipCreateThumb take the local path. day is filled in after construction.
     */
    public static class PortingFolderHolder
    {
        public String title;
        public DriveId driveId;
        public Day day;
        public File clipFile;
        public File thumbFile;

        public PortingFolderHolder(String title, DriveId driveId)
        {
            this.title = title;
            this.driveId = driveId;
        }

        public PortingFolderHolder(String title, File clipFile, File thumbFile)
        {
            this.title = title;
            this.clipFile = clipFile;
            this.thumbFile = thumbFile;
        }
    }

    /**
     * Produces the clip and thumbnail files for one holder; the getters return them only after
     * invoke has run.
     */
    private class GrabOldClipCreateThumb
    {
        private Context context;
        private GoogleApiClient client;
        private PortOldSyncTask.PortingFolderHolder cf;
        private File copyFileLocal;
        private File thumbLocal;

        public GrabOldClipCreateThumb(Context context, GoogleApiClient client, PortingFolderHolder cf)
        {
            this.context = context;
            this.client = client;
            this.cf = cf;
        }

        public File getCopyFileLocal()
        {
            return copyFileLocal;
        }

        public File getThumbLocal()
        {
            return thumbLocal;
        }

        public GrabOldClipCreateThumb invoke() throws NetworkException, IOException
        {
            // Local clips already have both files; Drive clips are downloaded and get a generated
            // thumbnail.
            if(cf.clipFile != null)
            {
                invokeLocal();
            }
            else
            {
                DriveFile df = Drive.DriveApi.getFile(client, cf.driveId);

                InputStream downloadStream = null;
                try
                {
                    downloadStream = df.open(client, DriveFile.MODE_READ_ONLY, null).await().getDriveContents().getInputStream();
                }
                catch(NullPointerException npe)
                {
                    // Treat a missing stream as a network failure so the task can be retried
                    throw new NetworkException("PortOldSyncTaskcan't get reference to DriveFile");
                }

                // The name includes the day and the current millis, so repeated downloads of the
                // same day don't overwrite each other in the app files directory.
                copyFileLocal = new File(context.getFilesDir(),
                        "tempclip_" + cf.day.toString() + "_" + System.currentTimeMillis());
                try
                {
                    FileOutputStream fs = new FileOutputStream(copyFileLocal);
                    try
                    {
                        // The output stream closes in the inner finally and the download stream in
                        // the outer one, so both are closed even if the copy fails.
                        IOUtils.copy(downloadStream, fs);
                    }
                    finally
                    {
                        fs.close();
                    }
                }
                finally
                {
                    downloadStream.close();
                }

                saveThumb();

            }
            return this;
        }

        public GrabOldClipCreateThumb invokeLocal() throws IOException
        {
            copyFileLocal = cf.clipFile;
            thumbLocal = cf.thumbFile;
            return this;
        }

        public void saveThumb() throws IOException
        {
            // Like the clip copy, the temp name is unique per day and time; the thumbnail is the
            // frame at time 0 of the downloaded clip.
            thumbLocal = new File(context.getFilesDir(), "tempthumb_" + cf.day.toString() + "_" + System.currentTimeMillis());

            Bitmap thumb = ThumbnailHelper.getVideoThumbnail(context, copyFileLocal.getPath(), 0L);
            Imager.saveBitmapToFile(thumb, thumbLocal.getPath());
        }
    }


}
