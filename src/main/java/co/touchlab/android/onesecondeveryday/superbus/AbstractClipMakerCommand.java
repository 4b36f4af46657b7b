/*
 * Builds one clip for a given day of a timeline as a queued bus command. A subclass supplies the
 * ffmpeg command, and callCommand runs it in a shell into a temporary mp4. The result is checked
 * and moved into the clips directory, and a local broadcast announces it. Up to four attempts are
 * made, each reported to analytics; if all of them fail, a PermanentException is thrown after a
 * failure broadcast. Static query helpers scan the bus provider's stored commands to tell whether
 * a clip job for a timeline and day is pending, and how many clip jobs exist.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.ffmpeg.transformation.FFmpegDiedException;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.helper.FileName;
import co.touchlab.android.onesecondeveryday.helper.MergeVideoFileHelper;
import co.touchlab.android.onesecondeveryday.helper.ShellProcess;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.superbus.sync.UploadClipCommand;
import co.touchlab.android.superbus.Command;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.StorageException;
import co.touchlab.android.superbus.TransientException;
import co.touchlab.android.superbus.provider.CommandQuery;
import co.touchlab.android.superbus.provider.sqlite.SqliteCommand;
import co.touchlab.ir.IssueReporter;
import co.touchlab.ir.util.IOUtils;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public abstract class AbstractClipMakerCommand extends SqliteCommand{
    public static final int ONE_SECOND = 1000;
    public static final int STATUS_ICON = R.drawable.ic_stat_main;
    /**
     * Runtime message type handled by onRuntimeMessage; TIMELINE_ID is the key in its message body
     * holding the deleted timeline's id.
     */
    public static final String TIMELINE_DELETED = "TIMELINE_DELETED";
    public static final String TIMELINE_ID = "TIMELINE_ID";
    /**
     * Action of the local broadcast sent by broadcastClipped after a clip has been moved into the
     * clips directory.
     */
    public static final String ACTION_CLIP_CREATED = "action_clip_created";
    /**
     * 10*60*1000 = 600000 ms, used as the shell timeout for each ffmpeg run.
     */
    public static final int TEN_MINUTES = 10*60*1000;

    /**
     * Cutoff to be considered an actual motion video
     */
    public static final int MIN_VIABLE_FILE_SIZE = 2*1024;

    /**
     * Attempts to build the clip continue while the attempt count is at most this value.
     */
    public static final int NUM_BLOCKS_TO_MAKE = 3;
    /**
     * Together with timeline, identifies which day of which timeline this command builds; set only
     * by the two-argument constructor and read through the getters by callCommand and the queries.
     */
    private DmyDate dmyDate;

    private Timeline timeline;

    protected AbstractClipMakerCommand()
    {
        // Both constructors reach this line, so every clip command is queued with priority 20.
        setPriority(20);
    }
    
    protected AbstractClipMakerCommand(DmyDate dmyDate, Timeline mTimeline)
    {
       this();

        this.dmyDate = dmyDate;
        this.timeline = mTimeline;
    }

    public DmyDate getDmyDate()
    {
        return dmyDate;
    }

    public Timeline getTimeline()
    {
        return timeline;
    }

    private void debug(String msg)
    {
        TouchlabLog.d(AbstractClipMakerCommand.class, msg);
    }

    /**
     * This should just check for properties. If the video and text don't match, return false.
     */
    protected boolean checkOkAlready(Context context) throws Exception
    {
        return false;
    }

    @Override
    public final void callCommand(Context context) throws TransientException, PermanentException
    {
        // Stays 0 if the package lookup fails; it is used only to name analytics event categories.
        int versionCode = 0;
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
        }
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Raised before the attempts start and lowered again after the retry loop.
        appPreferences.setCleanOrphans(true);

        Ffmpeg ffmpeg = Ffmpeg.getInstance(context);

        File createdClipFile = null;
        int runCount = 0;
        boolean succeeded = false;

        String videoSize = appPreferences.getVideoSize();

        long startTime = System.currentTimeMillis();

        // runCount is checked before it is incremented, so it takes values 1 to 4 and at most four
        // attempts run. The loop stops after the first attempt whose clip passes the header check.
        while (!succeeded && runCount <= NUM_BLOCKS_TO_MAKE) {
            runCount++;

            try
            {
                if(checkOkAlready(context)){
                    return;
                }
            }
            catch(Exception e){
                TouchlabLog.w(getClass(), "Just properties call failed on attempt " + runCount, e);
            }

            String endOutput;
            DirectoryStructure dirStruct = DirectoryStructure.getInstance(context, getTimeline());
            // Each attempt writes to a fresh temp_<millis>.mp4 inside the ffmpeg directory, so
            // outputs of different attempts never share a name.
            String tempMp4Name = generateTempBuildName();
            String mp4FullPath = dirStruct.getFileAbsPathInFfmpegDir(tempMp4Name);
            File tempClipVideo = new File(mp4FullPath);

            try
            {
                TouchlabLog.d(getClass(), "Calling on FFmpeg from the command");
                logDriveSpace(context);

                // The subclass command is prefixed with printenv, and the output path is appended
                // in single quotes so that a path with spaces reaches ffmpeg as one argument.
                String cmd = "printenv;"+callFfmpeg(context);

                cmd += " \'" + mp4FullPath + "\'";

				endOutput = mp4FullPath;

                long start = System.currentTimeMillis();
                debug("Start clipping command: "+cmd);
                // Blocks this thread for up to ten minutes while ffmpeg runs.
                ShellProcess.shellExecute(context, cmd, TEN_MINUTES, true);
                long timedif = System.currentTimeMillis() - start;
                Debug.i("finished", timedif, timedif / 1000);

                // Throws FFmpegDiedException if the output is missing or too small; the Exception
                // catch below counts that as a failed attempt, and the loop tries again.
                checkVideoBasics(tempClipVideo);

                String finalVideoFilename = FileName.getMp4FileName(getDmyDate());

                // A trial merge with the end clip must succeed before the temp file is accepted;
                // on failure only an analytics event is sent, and the loop retries.
                boolean clipPassedChecks = checkClipHeaders(context, tempClipVideo);
                if (clipPassedChecks) {

					createdClipFile = dirStruct.moveToClipsDir(endOutput, finalVideoFilename);

                    succeeded = true;
                } else {

                    EasyTracker.getTracker().sendEvent("clip_build_" + versionCode, "fail_check_" + runCount + "_" + videoSize, Build.MODEL, (long) runCount);
                }


            }
            catch(OutOfMemoryError e){
                ffmpeg.invalidateClip(getTimeline(), getDmyDate());

                EasyTracker.getTracker().sendEvent("clip_build_final_" + versionCode, "fail_mem_" + runCount + "_" + videoSize, Build.MODEL, (long) runCount);
                TouchlabLog.w(AbstractClipMakerCommand.class,  "Feels like we made it.");

                throw  e;
            }
            catch (Exception e)
            {
                TouchlabLog.w(getClass(), "Exception on attempt "+runCount, e);

                EasyTracker.getTracker().sendEvent("clip_build_" + versionCode, "fail_exception_" + runCount + "_" + videoSize, Build.MODEL, (long) runCount);
            }
            catch(Throwable e){
                TouchlabLog.e(getClass(), "Throwable on attempt "+runCount, e);

                EasyTracker.getTracker().sendEvent("clip_build_" + versionCode, "fail_throwable_" + runCount + "_" + videoSize, Build.MODEL, (long) runCount);
            }
            finally
            {
                // Runs after every attempt, whether it passed, failed or threw, so a temp output
                // left at the temp path is deleted.
                if (tempClipVideo != null && tempClipVideo.exists())
                {
                    tempClipVideo.delete();
                }
            }
            // Per-attempt subclass hook; the default does nothing.
            cleanUp();
        }

        appPreferences.setCleanOrphans(false);

        // Reached after four failed attempts. The clip is invalidated, an issue report is sent,
        // and failure listeners receive the elapsed build time in ms before the exception is
        // thrown.
        if(createdClipFile == null || !succeeded)
        {
            EasyTracker.getTracker().sendEvent("clip_build_final_" + versionCode, "fail_" + runCount + "_" + videoSize, Build.MODEL, (long) runCount);

            IssueReporter.sendIssueReport(context, true, "Failed making clip", null, OseApplication.createIssueParams(context));
            ffmpeg.invalidateClip(getTimeline(), getDmyDate());
            broadcastClipFailed(context, getTimeline(), getDmyDate(), System.currentTimeMillis() - startTime);
            throw new PermanentException("Couldn't create clip");
        }
        else
        {
            EasyTracker.getTracker().sendEvent("clip_build_final_" + versionCode, "success_" + runCount + "_" + videoSize, Build.MODEL, (long) runCount);
        }

        TouchlabLog.d(getClass(), "Broadcast that a clip was created: "+ createdClipFile.getName());
        broadcastClipped(context, getTimeline(), getDmyDate(), createdClipFile);

        //If the user has not logged into Drive, then don't try

        AppPreferences appPrefs = AppPreferences.getInstance(context);
        // The Drive upload is queued only when the user is signed in; submitCommandSync stores the
        // command on the current thread.
        if(appPrefs.isSignedIn())
        {
            TouchlabLog.d(getClass(), "Building command to submit to the bus.");
            UploadClipCommand cmdToRun = new UploadClipCommand(getTimeline(), getDmyDate());
            TouchlabLog.d(getClass(), "Try to upload the clip to the user's Drive");
            BusHelper.submitCommandSync(context, cmdToRun);
        }
    }

    /**
     * Example: a 2048-byte file is rejected as too small, while a 2049-byte file passes.
     */
    public static void checkVideoBasics(File tempClipVideo) throws FFmpegDiedException {
        if (!tempClipVideo.exists())
        {
            throw new FFmpegDiedException("Clip not found");
        }

        if (tempClipVideo.length() <= MIN_VIABLE_FILE_SIZE)
        {
            throw new FFmpegDiedException("Clip exists but smaller than minimum");
        }
    }

    /**
     * Called once per attempt after its temp file is handled; subclasses override it to release
     * their own resources.
     */
    protected void cleanUp() {
    }

    private void moveFileToExternal(File tempClipVideo)
    {
        TouchlabLog.w(AbstractClipMakerCommand.class, "moveFileToExternal: "+tempClipVideo.getPath());
        if(tempClipVideo != null && tempClipVideo.exists()){
			TouchlabLog.d(getClass(), "clip exists bitches, suck it...located here:"+tempClipVideo.getAbsolutePath());

            String finalPath = Environment.DIRECTORY_MOVIES;
			File tempVideoFile = new File(Environment.getExternalStoragePublicDirectory(finalPath), tempClipVideo.getName());
            try {
                TouchlabLog.d(getClass(), "copying?");
                IOUtils.copy(tempClipVideo, tempVideoFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            TouchlabLog.d(getClass(), "copying done?");
        } else {
            TouchlabLog.d(getClass(), "CLIP DOES NOT EXIST?!?!");
        }
    }

    /**
     * Logs the space available on the internal data partition and on external storage before each
     * ffmpeg run.
     */
    protected void logDriveSpace(Context context)
    {
        String internalSpace = driveSpaceDesc(context, Environment.getDataDirectory());
        String externalSpace = driveSpaceDesc(context, Environment.getExternalStorageDirectory());

        TouchlabLog.d(getClass(), "Internal drive space: "+internalSpace+"/External drive space: "+externalSpace);
    }

    private String driveSpaceDesc(Context context, File dataDir)
    {
        StatFs stat = new StatFs(dataDir.getPath());
        // The free size in bytes is availableBlocks * blockSize, multiplied as longs; it is then
        // formatted as a human-readable size for the log.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return Formatter.formatFileSize(context, availableBlocks * blockSize);
    }

    /**
     * Checks that a clip is usable by merging it with the composition end file for the current
     * video size setting. The check passes only if the merge yields an existing file, and that
     * test output is deleted right away.
     */
    public static boolean checkClipHeaders(Context context, File tempVideoFile){
        boolean ret = true;
        TouchlabLog.d(AbstractClipMakerCommand.class, "Checking headers from command");
        TouchlabLog.d(AbstractClipMakerCommand.class, "Starting checkClipHeaders");
        ArrayList<File> videoFiles = new ArrayList<File>();
        Ffmpeg ffmpeg = Ffmpeg.getInstance(context);
        AppPreferences appPrefs = AppPreferences.getInstance(context);

        File endClip = ffmpeg.getCompositionEndFile(appPrefs.getVideoSize());
        videoFiles.add(tempVideoFile);
        videoFiles.add(endClip);

        TouchlabLog.d(AbstractClipMakerCommand.class, "Testing the video headers before saying the clip was a success");
        File outputFile = MergeVideoFileHelper.mergeVideosToFile(context, videoFiles, true);

        if(outputFile == null || !outputFile.exists()) {
            ret = false;
        } else {
            TouchlabLog.d(AbstractClipMakerCommand.class, "Merge test was successful");
            outputFile.delete();
        }

        return ret;
    }

    @Override
    public void onRuntimeMessage(Context context, String messageType, Map messageBody)
    {
        // Only TIMELINE_DELETED messages are handled; a command whose timeline id matches the
        // body's TIMELINE_ID removes itself from the store, and a storage failure there is only
        // logged.
        if(messageType.equals(TIMELINE_DELETED))
        {
            if(timeline.id.equals(messageBody.get(TIMELINE_ID)))
            {
                try
                {
                    removeSelf(context);
                }
                catch(StorageException e)
                {
                    TouchlabLog.e(AbstractClipMakerCommand.class, "Failed removal", e);
                }
            }
        }
    }



    /**
     * Must return the full ffmpeg command without the output path, because callCommand appends the
     * quoted temp path itself.
     */
    public abstract String callFfmpeg(Context context) throws Exception;

    @Override
    public boolean same(Command command)
    {
        // Returns false for every command, so no other queued command is ever treated as the same
        // as this one.
        return false;
    }

    /**
     * Stores the command on a new thread so the caller does not block on the provider write.
     */
    public static void postCommandAndUpdateNotification(final Context context, final Command c)
    {
        Thread commandSubmitThread = new Thread()
        {
            @Override
            public void run()
            {
                BusHelper.submitCommandSync(context, c);
            }
        };
        commandSubmitThread.start();
    }

    private static void broadcastClipped(Context context, Timeline timeline, DmyDate date, File clipFile){

        // Could be a new clip, or new first clip
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Set on every successful clip, whether it is the first clip or a later one.
        appPreferences.applyPreference("has_clip", true);


        // Listeners read the extras video_name, timeline and dmy_date from this broadcast.
        Intent clipCreatedIntent = new Intent().setAction(ACTION_CLIP_CREATED)
                                        .putExtra("video_name", clipFile.getName())
                                        .putExtra("timeline", timeline)
                                        .putExtra("dmy_date", date);
        LocalBroadcastManager.getInstance(context).sendBroadcast(clipCreatedIntent);

    }


    private static void broadcastClipFailed(Context context, Timeline timeline, DmyDate dmyDate, long time){

        // The failure broadcast carries TOTAL_BUILD_TIME in milliseconds, measured from the start
        // of callCommand.
        Intent clipFailIntent = new Intent().setAction("co.touchlab.android.onesecondeveryday.action.VIDEO_FAILED")
                .putExtra("timeline", timeline)
                .putExtra("TOTAL_BUILD_TIME", time)
                .putExtra("dmy_date", dmyDate);

        LocalBroadcastManager.getInstance(context).sendBroadcast(clipFailIntent);

    }

    /**
     * Visits each stored command and sets amIClipping when a clip command has the same timeline id
     * and the same date representation. The flag is never cleared, so a single match is enough to
     * make the result true.
     */
    static class ClipVideoQuery implements CommandQuery {

        private Timeline checkTimeline;
        private int day;
        private boolean amIClipping;

        ClipVideoQuery(Timeline checkTimeline, int day) {
            this.checkTimeline = checkTimeline;
            this.day = day;
        }

        public boolean isAmIClipping() {
            return amIClipping;
        }


        @Override
        public void runQuery(Command command)
        {
            if(command instanceof AbstractClipMakerCommand){

                AbstractClipMakerCommand cvc = (AbstractClipMakerCommand) command;

                if(cvc.getTimeline().id.equals(checkTimeline.id) && cvc.getDmyDate().getRepresentation() == day){
                    amIClipping = true;
                }
            }
        }
    }

    /**
     * Runs the query over all stored commands, then reads the flag it collected.
     */
    public static boolean isClipping(OseApplication application, Timeline tl, int day){
        ClipVideoQuery query = new ClipVideoQuery(tl, day);
        application.getProvider().queryAll(query);
        return query.isAmIClipping();
    }

    /**
     * Counts every stored command that is any subclass of AbstractClipMakerCommand, whatever its
     * timeline or day.
     */
    static class CountClipsQuery implements CommandQuery {

        int count = 0;

        @Override
        public void runQuery(Command command)
        {
            if(command instanceof AbstractClipMakerCommand){
                ++count;
            }
        }
    }

    public static int countClips(OseApplication application)
    {
        CountClipsQuery cq = new CountClipsQuery();
        application.getProvider().queryAll(cq);

        TouchlabLog.d(AbstractClipMakerCommand.class, "countClips: "+cq.count);

        return cq.count;
    }

    @Override
    public void onPermanentError(Context context, PermanentException pex)
    {
        // After the superclass handling, the exception is logged to Crashlytics and sent as an
        // issue report tagged with the concrete command class name.
        super.onPermanentError(context, pex);

        Crashlytics.logException(pex);

        IssueReporter.sendIssueReport(context, true, "Clip Permanent error (" + getClass().getSimpleName() + ")", pex,
                OseApplication.createIssueParams(context));

        pex.printStackTrace();
    }

    String generateTempBuildName() {
        return "temp_" + System.currentTimeMillis() + ".mp4";
    }
}
