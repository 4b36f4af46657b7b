/*
 * Builds one video clip per queued task and files it into a timeline folder or an app-private
 * crowds folder. The static run methods pick a ClipMaker based on the native-processing
 * preference. They wrap it in a DayClipMakerTask, FreestyleClipMakerTask or CrowdClipMakerTask and
 * enqueue that on one shared queue. runFSOperation retries the work: each attempt cuts into a temp
 * file, checks its size, makes a thumbnail, copies both into place and calls the doFSStuff hook,
 * and the finally block deletes the temp files. The success flag ends the loop and decides whether
 * to report success or throw; on completion the task posts itself on the default event bus.
 */
package co.touchlab.android.onesecondeveryday.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.events.HighResFailureEvent;
import co.touchlab.android.onesecondeveryday.ffmpeg.Imager;
import co.touchlab.android.onesecondeveryday.ffmpeg.transformation.FFmpegDiedException;
import co.touchlab.android.onesecondeveryday.helper.ThumbnailHelper;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.util.FileUtils;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.helper.KeepAliveService;
import co.touchlab.android.threading.tasks.helper.ServiceBackedQueueListener;
import co.touchlab.android.threading.tasks.helper.WakeLockQueueListener;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public abstract class AbstractClipMakerTask extends AbstractFSTask
{

    /**
     * 10 * 60 * 1000 = 600000 milliseconds.
     */
    public static final int TEN_MINUTES = 10 * 60 * 1000;
    /**
     * Size in bytes; checkVideoBasics rejects any clip whose length is at most this, so a
     * 2048-byte file fails and a 2049-byte file passes.
     */
    public static final int MIN_VIABLE_FILE_SIZE = 2048;
    /**
     * Divisor that turns elapsed milliseconds into whole seconds for the timing log, e.g. 2500 ms
     * logs as 2.
     */
    public static final int ONE_SECOND = 1000;

    /**
     * Shared by every clip task and created lazily by loadClipperQueue, so all clipping runs
     * through the one queue named "clipper".
     */
    private static TaskQueue clipperQueue;
    /**
     * Set true only after the last placement step of an attempt finishes; it both stops the retry
     * loop and selects the success or failure outcome after it.
     */
    public boolean success = false;
    /**
     * May be null; when it is, nothing is written to a timeline folder and only the crowd branch
     * stores a result.
     */
    private final Timeline timeline;

    protected AbstractClipMakerTask(Timeline mTimeline)
    {
        super();
        timeline = mTimeline;
    }

    public static void runTask(Context context, Task task)
    {
        loadClipperQueue(context).execute(task);
    }

    /**
     * Synchronized so two first callers on different threads cannot both create the queue. The
     * listeners are attached only at creation, so repeat calls never register them twice.
     */
    public static synchronized TaskQueue loadClipperQueue(Context context)
    {
        if (clipperQueue == null)
        {
            clipperQueue = TaskQueue.loadQueue(context, "clipper");
            clipperQueue.addListener(new WakeLockQueueListener(context));
            clipperQueue.addListener(new ServiceBackedQueueListener(context, KeepAliveService.class));
        }
        return clipperQueue;
    }

    /**
     * The pretty date from dmyDate becomes the label given to the clip maker; the freestyle and
     * crowd variants pass an empty string instead.
     */
    public static void runVideoClippingTask(Context context, String uri, int startTime, int clipLengthInMs,
                                            Timeline selectedTimeline,
                                            Day dmyDate, int extraRotation)
    {
        ClipMaker clipMaker;

        //use ffmpeg or other
        boolean useNative = AppPreferences.getInstance(context).useNativeProcessing();
        if (useNative)
        {
            clipMaker = new ClipVideoNativeTask(uri, startTime, clipLengthInMs,
                    DayHelper.getPrettyDateStringNoComma(dmyDate), extraRotation);
        }
        else
        {
            clipMaker = new ClipVideoTask(uri, startTime, clipLengthInMs,
                    DayHelper.getPrettyDateStringNoComma(dmyDate), extraRotation);
        }
        runTask(context, new DayClipMakerTask(selectedTimeline, dmyDate, clipMaker));
    }

    public static void runFreestyleVideoClippingTask(Context context, String uri, int startTime, int clipLengthInMs,
                                                     Timeline selectedTimeline, FreestyleClip freestyleClip, int extraRotation)
    {
        ClipMaker clipMaker;

        //use ffmpeg or other
        boolean useNative = AppPreferences.getInstance(context).useNativeProcessing();
        if (useNative)
        {
            clipMaker = new ClipVideoNativeTask(uri, startTime, clipLengthInMs, "", extraRotation);
        }
        else
        {
            clipMaker = new ClipVideoTask(uri, startTime, clipLengthInMs, "", extraRotation);
        }
        // Same effect as runTask, which also executes on the shared clipper queue.
        loadClipperQueue(context).execute(
                new FreestyleClipMakerTask(
                        selectedTimeline,
                        freestyleClip,
                        clipMaker));
    }

    public static void runCrowdsVideoClippingTask(Context context, String uri, int startTime, int clipLengthInMs,
                                                  int challengeId, String email, int extraRotation)
    {
        ClipMaker clipMaker;

        //use ffmpeg or other
        boolean useNative = AppPreferences.getInstance(context).useNativeProcessing();
        if (useNative){
            clipMaker = new ClipVideoNativeTask(uri, startTime, clipLengthInMs, "", extraRotation);
        }else {
            clipMaker = new ClipVideoTask(uri, startTime, clipLengthInMs, "", extraRotation);
        }
        runTask(context, new CrowdClipMakerTask(challengeId,
                email, clipMaker));
    }

    /**
     * Only the ffmpeg-based image-and-text maker receives the date label; the native one takes
     * just text, image path and rotation.
     */
    public static void runTextImageClippingTask(Context context, String text, String imagePath,
                                                Timeline selectedTimeline, Day dmyDate, int extraRotation)
    {

        ClipMaker clipMaker;

        //use ffmpeg or other
        boolean useNative = AppPreferences.getInstance(context).useNativeProcessing();
        if (useNative)
        {
            clipMaker = new ImageAndTextClipNativeTask(text, imagePath, extraRotation);
        }
        else
        {
            clipMaker = new ImageAndTextClipTask(text, imagePath,
                    DayHelper.getPrettyDateStringNoComma(dmyDate), extraRotation);
        }
        runTask(context, new DayClipMakerTask(selectedTimeline, dmyDate, clipMaker));
    }

    @Override
    protected void runFSOperation(Context context) throws Throwable
    {
        // The version code is used only inside analytics labels; if the package lookup fails, 0 is
        // used instead.
        int version;
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            version = 0;
        }

        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Set for the duration of the work and cleared after the loop.
        appPreferences.setCleanOrphans(true);
        int attempt = 0;
        String videoSize = appPreferences.getVideoSize();
        // attempt is incremented at the top while the test is attempt <= 3, so up to four attempts
        // run: after attempt 3 fails the test still passes and attempt becomes 4.
        while (!success && attempt <= 3)
        {
            attempt++;
            try
            {
                // A true result returns at once without setting success, without the final
                // analytics and without clearing the orphan flag. An exception here is logged and
                // treated as not done, so the attempt goes on.
                if (checkOkAlready(context))
                {
                    return;
                }
            }
            catch (Exception e)
            {
                TouchlabLog.w(getClass(), "Just properties call failed on attempt " + attempt, e);
            }
            // Fresh temp names are generated on every attempt, so an attempt never reuses a
            // previous attempt's file.
            File tempClipFile = new File(FileUtils.tempBuildDir(context), FileUtils.generateTempBuildName(".mp4"));
            File tempThumbFile = new File(FileUtils.tempBuildDir(context), FileUtils.generateTempBuildName(".jpg"));
            try
            {
                TouchlabLog.d(getClass(), "Starting clipping");

                logDriveSpace(context);

                long startClip = System.currentTimeMillis();
                cutVideo(context, tempClipFile);
                long elapsed = System.currentTimeMillis() - startClip;
                Debug.i("finished", elapsed, elapsed / (ONE_SECOND));

                // A missing or too-small output throws FFmpegDiedException, which the generic
                // Exception handler catches, so the attempt is retried.
                checkVideoBasics(tempClipFile);

                if (timeline != null)
                {
                    // The thumbnail is taken from time 0 of the freshly cut clip.
                    Bitmap videoThumb = ThumbnailHelper.getVideoThumbnail(context, tempClipFile.getPath(), 0L);
                    Imager.saveBitmapToFile(videoThumb, tempThumbFile.getPath());

                    File timeLineDir = new File(timeline.getDirectoryPath());

                    if (!timeLineDir.exists()){
                        timeLineDir.mkdirs();
                    }
                    // The clip folder inside the timeline directory is named by the subclass
                    // through makeFileName.
                    File targetDir = findOrCreateFolder(timeLineDir, makeFileName());
                    // Only day clips get a new random folder_id property, and it is written again
                    // on every attempt that reaches this point.
                    if (this instanceof DayClipMakerTask)
                    {
                        FileCustomPropertiesManager.setProperty(targetDir,
                                "folder_id",
                                UUID.randomUUID().toString());
                    }
                    // This must run before doFSStuff so the hook sees clip.mp4 and thumb.jpg
                    // already in targetDir.
                    saveClipAndThumbnail(tempClipFile, tempThumbFile, targetDir, timeline);
                    doFSStuff(targetDir);

                }
                else if (this instanceof CrowdClipMakerTask)
                {
                    // For example, getId() returning "42" gives challenge_42_<current millis>.mp4,
                    // so repeated clips for one challenge do not collide.
                    String finalClipName = "challenge_" + getId() + "_" + System.currentTimeMillis() + ".mp4";

                    // The crowds folder lives in app-private internal storage.
                    File targetDir = new File(context.getFilesDir(), "crowds");
                    if (!targetDir.exists())
                    {
                        targetDir.mkdirs();
                    }

                    File targetLocation = new File(targetDir, finalClipName);
                    FileUtils.copy(tempClipFile, targetLocation);

                    ((CrowdClipMakerTask) this).onCrowdClipCreated(context, targetLocation);
                }
                // When timeline is null and this is not a crowd task, nothing is stored, yet the
                // attempt still counts as a success.
                success = true;
            }
            catch (OutOfMemoryError e)
            {
                // Out-of-memory is reported and rethrown, which ends the loop with no further
                // attempts; the finally block still removes the temp files.
                TouchlabLog.w(getClass(), "Out of memory error while clipping", e);
                TouchlabLog.sendAnalytics(context, "clip_build_final_" + version, "fail_mem_" + attempt + "_" + (videoSize), Build.MODEL, attempt);
                throw e;
            }
            catch (IllegalStateException e)
            {
                // The task reports through HighResFailureEvent and then loops into the next
                // attempt.
                TouchlabLog.w(getClass(), "IllegalStateException on attempt " + attempt + ", setting to 720p", e);
                TouchlabLog.sendAnalytics(context, "clip_build_" + version, "fail_exception_" + attempt + "_" +  (videoSize), Build.MODEL, attempt);

                HighResFailureEvent.handleHighResFailure(context);
            }
            catch (Exception e)
            {
                HighResFailureEvent.handleHighResFailure(context);
                TouchlabLog.w(getClass(), "Exception on attempt " + attempt, e);
                TouchlabLog.sendAnalytics(context, "clip_build_" + version, "fail_exception_" + attempt + "_" + (videoSize), Build.MODEL, attempt);

            }
            catch (Throwable e)
            {
                // Remaining Errors are logged and retried without the high-res failure handling.
                TouchlabLog.e(getClass(), "Throwable on attempt " + attempt, e);
                TouchlabLog.sendAnalytics(context, "clip_build_" + version, "fail_throwable_" + attempt + "_" + (videoSize), Build.MODEL, attempt);
            }
            finally
            {
                // This runs after every attempt that got past checkOkAlready, whether it succeeded
                // or failed.
                if (tempClipFile.exists())
                {
                    tempClipFile.delete();
                }
                if (tempThumbFile.exists())
                {
                    tempThumbFile.delete();
                }
            }
        }

        appPreferences.setCleanOrphans(false);

        // After all attempts fail, this RuntimeException is what reaches handleError.
        if (!success)
        {
            TouchlabLog.sendAnalytics(context, "clip_build_final_" + version, "fail_" + attempt + "_" + (videoSize), Build.MODEL, attempt);
            throw new RuntimeException("Couldn't create clip");
        }
        else
        {
            TouchlabLog.sendAnalytics(context, "clip_build_final_" + version, "success_" + attempt + "_" + (videoSize), Build.MODEL, attempt);
        }


    }

    @Override
    protected void onComplete(Context context)
    {
        // Posting the task itself lets subscribers read success and getTimeline().
        EventBusExt.getDefault().post(this);
    }

    public abstract void cutVideo(Context context, File tempClipFile) throws Exception;


    /**
     * Places already-built temp files into the clip folder for dmyDate. With a null timeline it
     * only logs an error.
     */
    public static void saveDayClip(Context context, GoogleApiClient googleApiClient, Timeline timeline, Day dmyDate, File tempClipFile, File tempThumbFile)
    {
        if (timeline != null)
        {
            File targetDir = generateOrFindClipFolder(timeline, dmyDate);
            saveClipAndThumbnail(tempClipFile, tempThumbFile, targetDir, timeline);
        }
        else
        {
            Log.e("Error", "no timeline!!!");
        }
    }

    /**
     * Overwrites clip.mp4 and thumb.jpg in targetDir and thumb.jpg in the timeline directory. Any
     * of these writes is skipped if its directory does not exist.
     */
    public static void saveClipAndThumbnail(File tempClipFile, File tempThumbFile,
                                            File targetDir, Timeline timeline)
    {
        createOrReplaceFile(targetDir,"clip.mp4",tempClipFile.getPath());
        createOrReplaceFile(targetDir,"thumb.jpg",tempThumbFile.getPath());
        File timeLineDir = new File(timeline.getDirectoryPath());
        createOrReplaceFile(timeLineDir,"thumb.jpg",tempThumbFile.getPath());
    }

    /**
     * Does nothing if parentDir is not a directory. IO errors are rethrown as a RuntimeException.
     */
    private static void createOrReplaceFile(File parentDir, String nameOfFileToWrite, String sourceFilePath) {
        // Both streams are closed explicitly so that a failing close is rethrown. The closeQuietly
        // calls cover paths where opening or copying failed, and closing an already closed file
        // stream has no effect.
        if(parentDir.isDirectory()){
            File outputFile= new File(parentDir.getAbsolutePath() + File.separator + nameOfFileToWrite);
            if (outputFile.exists()){
                outputFile.delete();
            }
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(new File(sourceFilePath));
                outputStream = new FileOutputStream(outputFile);
                IOUtils.copy(inputStream, outputStream);
                outputStream.close();
                inputStream.close();

            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                org.apache.commons.io.IOUtils.closeQuietly(outputStream);
                org.apache.commons.io.IOUtils.closeQuietly(inputStream);
            }
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable e)
    {
        // Every failure, including the final RuntimeException from runFSOperation, is sent to
        // Crashlytics.
        Crashlytics.logException(e);
        return true;
    }

    public Timeline getTimeline()
    {
        return timeline;
    }

    private void debug(String msg)
    {
        TouchlabLog.d(AbstractClipMakerTask.class, msg);
    }



    /**
     * By default this returns false, so every attempt builds the clip; subclasses can override it
     * to skip work that is already done.
     */
    protected boolean checkOkAlready(Context context) throws Exception
    {
        return false;
    }

    /**
     * Runs only in the timeline branch, after the clip and thumbnail are copied into targetDir.
     */
    protected abstract void doFSStuff(File targetDir) throws Exception;

    protected abstract String makeFileName();

    /**
     * Copies the clip to the root of external storage under the given name.
     */
    public static void copyDebug(File tempClipFile, String finalClipName) throws IOException
    {
        File fileCopy = new File(Environment.getExternalStorageDirectory(), finalClipName);
        FileUtils.copy(tempClipFile, fileCopy);
    }
    public static void checkVideoBasics(File tempClipFile) throws FFmpegDiedException
    {
        if(!tempClipFile.exists())
            throw new FFmpegDiedException("Clip not found");
        else if(tempClipFile.length() <= MIN_VIABLE_FILE_SIZE)
            throw new FFmpegDiedException("Clip exists but smaller than minimum");
    }

    /**
     * Used as the challenge part of the crowd clip file name.
     */
    public abstract String getId();

    /**
     * Free space on internal and external storage is logged before each attempt's clipping.
     */
    protected void logDriveSpace(Context context)
    {
        String internalDriveSpace = driveSpaceDesc(context, Environment.getDataDirectory());
        String externalDriveSpace = driveSpaceDesc(context, Environment.getExternalStorageDirectory());

        TouchlabLog.d(getClass(),"Internal drive space: " + internalDriveSpace + "/External drive space: " + externalDriveSpace);
    }

    private String driveSpaceDesc(Context context, File dir)
    {
        StatFs stat = new StatFs(dir.getPath());
        // Both ints are widened before multiplying so large volumes do not overflow: 4096 bytes
        // times 1,000,000 blocks is 4,096,000,000, above the int maximum of 2,147,483,647.
        long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
        return Formatter.formatFileSize(context, bytesAvailable);
    }

    /**
     * Holds the clip-making work a wrapper task calls into: it cuts the clip, does follow-up file
     * work and reports the clip length.
     */
    public interface ClipMaker
    {
        void cutVideo(Context context, File tempClipFile) throws Exception;

        void doFSStuff(File targetDir) throws Exception;

        int getClipLength();
    }
}
