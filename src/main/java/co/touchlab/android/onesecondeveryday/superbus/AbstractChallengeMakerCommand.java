/*
 * Runs as a queued bus command that builds one challenge clip from a recorded video. callCommand
 * copies location and date metadata into the stored Challenge, then asks the subclass's callFfmpeg
 * for a command. It runs that command in a shell to a temporary file and checks the output by size
 * and by a trial merge. A clip that passes is moved into the clips directory, with up to four
 * attempts. On success the clip path is saved on the challenge row and a local broadcast goes out,
 * after which onSuccess queues the upload. The challenge field is filled during callCommand and
 * read later by onRuntimeMessage and onSuccess.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.ffmpeg.transformation.FFmpegDiedException;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.helper.FileName;
import co.touchlab.android.onesecondeveryday.helper.MergeVideoFileHelper;
import co.touchlab.android.onesecondeveryday.helper.ShellProcess;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.ui.BroadcastSender;
import co.touchlab.android.onesecondeveryday.util.CrowdsNotificationHelper;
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
import java.io.FileInputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Base class for creating challenge clips to submit to the server.
 */
public abstract class AbstractChallengeMakerCommand extends SqliteCommand
{
    /**
     * Only the two-argument constructor sets this and videoAbsPath. The no-argument constructor
     * leaves them as 0 and null.
     */
    private int challengeId;
    private String videoAbsPath;
    /**
     * Loaded from the database on every attempt and again when the clip path is saved. It stays
     * null until the first load, which is why onRuntimeMessage may look the row up itself.
     */
    private Challenge challenge;
    public final static int NOTIFICATION_CHALLENGE_FAILED = 2015;
    public final static int ONE_SECOND = 1000;

    /**
     * 10 × 60 × 1000 = 600,000 ms, the shell timeout for a single ffmpeg run.
     */
    public final static int TEN_MINUTES = 10 *60 * ONE_SECOND;
    public static final String CHALLENGE_DELETED = "challenge_deleted";
    public static final String CHALLENGE_BRAND_NAME = "CHALLENGE_BRAND_NAME";
    public static final String ACTION_CHALLENGE_CREATED = "action_challenge_created";
    public static final String ACTION_CLIPPING_STARTED = "clipping_started";

    public static final int STATUS_ICON = R.drawable.ic_stat_main;

    /**
     * checkVideoBasics rejects files of this size or smaller, so a 2048-byte output fails and a
     * 2049-byte one passes.
     */
    public static final int MIN_VIABLE_FILE_SIZE = 2048;
    /**
     * Serves as the retry bound. Because retries starts at 0 and is incremented at the top of the
     * loop, attempts run with retries equal to 1, 2, 3 and 4.
     */
    public static final int NUM_BLOCKS_TO_MAKE = 3;

    public String getVideoAbsPath()
    {
        return videoAbsPath;
    }

    protected AbstractChallengeMakerCommand()
    {
        super();
        setPriority(20);
    }

    protected AbstractChallengeMakerCommand(int challengeId, String videoAbsPath)
    {
        // Chaining to this() makes sure the priority is set for commands built with arguments as
        // well.
        this();
        this.challengeId = challengeId;
        this.videoAbsPath = videoAbsPath;
    }

    public Challenge getChallenge()
    {
        return challenge;
    }

    private void debug(String message)
    {
        TouchlabLog.d(AbstractChallengeMakerCommand.class, message);
    }

    /**
     * Implement this method when re-trying the clip. Check if the clip is already ok.
     */
    protected boolean checkOkAlready(Context c) throws Exception
    {
        // With the default of false, every attempt rebuilds the clip. An override returning true
        // makes callCommand return at once, with no build, no failure and no clip path saved.
        return false;
    }

    @Override
    public final void callCommand(Context c) throws TransientException, PermanentException
    {
        Intent clippingStarted = new Intent().setAction(ACTION_CLIPPING_STARTED);
        // The clipping-started broadcast goes out before any metadata, database or ffmpeg work.
        LocalBroadcastManager.getInstance(c).sendBroadcast(clippingStarted);
        // If the package lookup fails, pkgVersion stays 0. It is used only inside analytics event
        // names.
        int pkgVersion = 0;
        try {
            final PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            pkgVersion = pInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e){}
        int retries = 0;
        AppPreferences appPreferences = AppPreferences.getInstance(c);
        // The clean-orphans preference is raised before the build loop and lowered again after the
        // loop ends.
        appPreferences.setCleanOrphans(true);

        Ffmpeg.getInstance(c);

        File localClipCreated = null;
        boolean built = false;
        String videoSize = appPreferences.getVideoSize();
        long startTime = System.currentTimeMillis();
        // The loop stops when a clip passes the checks or after the attempt with retries equal to
        // 4, whichever comes first.
        while (!built && retries <= NUM_BLOCKS_TO_MAKE) {
            retries++;

            try {
                // This check runs again on every attempt. An exception from it is only logged, and
                // the attempt goes on to build.
                if (checkOkAlready(c))
                    return;
            }
            catch (Exception e)
            {
                TouchlabLog.w(getClass(), "Just properties call failed on attempt " + retries,e);
            }

            try
            {

                /********** start clipping process **********/

                File realVideo = new File(videoAbsPath);
                //MetaData
                Double lat = null;
                Double lng = null;
                Long clipDate = null;

                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(realVideo.getAbsolutePath());
                // Location metadata is used when present. parseStringLocation returns null only
                // for an empty string, and in that case lat and lng stay null.
                String locationMetadata = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (locationMetadata != null)
                {
                    double[] locationMetaData = parseStringLocation(locationMetadata);
                    if(locationMetaData != null)
                    {
                        lat = locationMetaData[0];
                        lng = locationMetaData[1];
                    }
                }

                // The application's location is used only when the metadata gave no coordinates.
                // If that location is also null, null latitude and longitude are saved.
                if (lat == null || lng == null)
                {
                    final OseApplication application = (OseApplication) c.getApplicationContext();
                    final Location location = application.getLocation();
                    if (location != null)
                    {
                        lat = location.getLatitude();
                        lng = location.getLongitude();
                    }
                }

                String clipDateMetadata = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                try
                {
                    // The retriever is released as soon as both metadata values have been read,
                    // and any error from release is ignored.
                    metadataRetriever.release();
                }
                catch (Exception ignored)
                {
                    // Nothing to free.
                }
                if (clipDateMetadata != null)
                {
                    Date d;
                    try
                    {
                        // The metadata date must match this pattern exactly and is read as UTC. A
                        // ParseException becomes a RuntimeException, and the enclosing try catches
                        // only SQLException, so that exception leaves callCommand instead of
                        // starting another attempt.
                        SimpleDateFormat isoDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
                        isoDate.setTimeZone(TimeZone.getTimeZone("Zulu"));
                        d = isoDate.parse(clipDateMetadata);
                    }
                    catch (ParseException e)
                    {
                        throw new RuntimeException(e);
                    }
                    clipDate = d.getTime();
                }

                // When the metadata has no date, the file's last-modified time in milliseconds is
                // used.
                if (clipDate == null)
                    clipDate = realVideo.lastModified();

                // The row is re-read and saved on each attempt. A SQLException here becomes a
                // PermanentException, which ends the command with no further attempts.
                challenge = ChallengeQueryHelper.findChallengeForId(c, challengeId);
                challenge.latitude = lat;
                challenge.longitude = lng;
                challenge.clipDate = clipDate;
                ChallengeQueryHelper.saveChallenge(c, challenge);

            }
            catch (SQLException e)
            {
                throw new PermanentException("FAILED TO CREATE AND SAVE A NEW CHALLENGE ENTRY", e);
            }

            // This must follow the load above, because the directory layout comes from
            // getChallenge().
            DirectoryStructure struct = DirectoryStructure.getInstance(c, getChallenge());

            String targetFileName = generateTempBuildName();
            String targetFilePath = struct.getFileAbsPathInFfmpegDir(targetFileName);
            File targetFile = new File(targetFilePath);
            try
            {
                TouchlabLog.d(getClass(),"Calling on FFmpeg from the command");

                /******* start calling ffmpeg *******/

                logDriveSpace(c);

                String command = callFfmpeg(c);
                // printenv runs first in the same shell, so the environment is printed before
                // ffmpeg starts.
                command = "printenv;" + command;

                // The temporary output path is appended in single quotes as the final argument.
                // callFfmpeg therefore returns a command that lacks its output path.
                command += " '";
                command += targetFilePath;
                command += "'";

                long ffmpegStart = System.currentTimeMillis();
                debug("Start clipping command: " + command);
                // This call blocks for up to TEN_MINUTES.
                ShellProcess.shellExecute(c, command, TEN_MINUTES, true);
                long ffmpegTime = System.currentTimeMillis() - ffmpegStart;

                Debug.i("finished", ffmpegTime, ffmpegTime/1000);

                // A missing or undersized output throws FFmpegDiedException. The Exception handler
                // below logs it, and the loop tries again.
                checkVideoBasics(targetFile);

                /******* end calling ffmpeg *******/

                File checkedOutputFile;
                String destinationClipName = FileName.getMp4FileName(getChallenge());
                // Only an output that passes the trial merge is moved into the clips directory.
                // Setting built to true ends the loop.
                if (checkClipHeaders(c, targetFile))
                {
                    checkedOutputFile = struct.moveToClipsDir(targetFilePath, destinationClipName);

                    localClipCreated = checkedOutputFile;
                    built = true;
                }
                else
                {
                    EasyTracker.getTracker().sendEvent("clip_build_"+pkgVersion, "fail_check_"+retries+"_"+videoSize, Build.MODEL, (long)retries);
                    // On the fourth attempt the rejected output is also saved through
                    // IssueReporter, before the finally block deletes it.
                    if (retries > NUM_BLOCKS_TO_MAKE)
                    {
                        FileInputStream fileInputStream = new FileInputStream(targetFile);
                        IssueReporter.saveFile(c, fileInputStream, destinationClipName, "mp4", false);
                        fileInputStream.close();
                    }
                }
            }
            catch (OutOfMemoryError oom)
            {
                EasyTracker.getTracker().sendEvent("clip_build_final_"+pkgVersion, "fail_mem_"+retries+"_"+videoSize, Build.MODEL, (long)retries);
                TouchlabLog.w(AbstractChallengeMakerCommand.class, "Feels like we made it.");
                throw oom;
            }
            catch (Exception e)
            {
                TouchlabLog.w(getClass(), "Exception on attempt " + retries, e);
                EasyTracker.getTracker().sendEvent("clip_build_"+pkgVersion, "fail_exception_" + retries + "_" + videoSize, Build.MODEL, (long) retries);
            }
            catch (Throwable t)
            {
                TouchlabLog.e(getClass(), "Throwable on attempt " + retries, t);
                EasyTracker.getTracker().sendEvent("clip_build_"+pkgVersion, "fail_throwable_" + retries + "_" + videoSize, Build.MODEL, (long) retries);
            }
            finally {
                // The temporary build file is deleted if it still exists, whether the attempt
                // passed, failed or rethrew.
                if (targetFile != null && targetFile.exists())
                    targetFile.delete();
            }

            // The cleanUp hook runs after each attempt that reaches this point. It does not run
            // after the early return from checkOkAlready or after an exception thrown out of the
            // loop.
            cleanUp();
        }

        appPreferences.setCleanOrphans(false);
        // On failure the command sends an issue report, broadcasts the failure, posts a
        // notification and throws a PermanentException.
        if (localClipCreated == null || !built)
        {
            EasyTracker.getTracker().sendEvent("clip_build_final_"+pkgVersion, "fail_" + retries + "_" + videoSize, Build.MODEL, (long)retries);
            IssueReporter.sendIssueReport(c, true, "Failed making clip", null, OseApplication.createIssueParams(c));
            broadcastClipFailed(c, getChallenge(), (System.currentTimeMillis() - startTime));
            throw new PermanentException("Couldn't create clip");
        }
        else
            EasyTracker.getTracker().sendEvent("clip_build_final_"+pkgVersion, "success_" + retries + "_" + videoSize, Build.MODEL, (long)retries);

        TouchlabLog.d(getClass(), "Broadcast that a clip was created: " + localClipCreated.getName());

        final File finalCreatedClipFile = localClipCreated;
        final Context context = c;
        // The row is re-read inside a database transaction, and only localClipPath is changed
        // before it is saved.
        DatabaseHelper.getInstance(c).performDbTransactionOrThrowRuntime(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                challenge = ChallengeQueryHelper.findChallengeForId(context, challengeId);
                challenge.localClipPath = finalCreatedClipFile.getAbsolutePath();

                try
                {
                    ChallengeQueryHelper.saveChallenge(context, challenge);
                }
                catch (SQLException e)
                {
                    throw new PermanentException("FAILED TO SAVE THE NEW CHALLENGE ENTRY WITH MEDIA PATH", e);
                }
                return null;
            }
        }, "");
        TouchlabLog.d(getClass(), "OMFG IT GOT HERE!!!!!");

        // The clip broadcast is sent only after the clip path has been saved.
        broadcastClipped(c, getChallenge(), localClipCreated);
    }

    private void applyChallengeLocationValue(Context c, Double lat, Double lng) throws SQLException
    {
        challenge = ChallengeQueryHelper.findChallengeForId(c, challengeId);
        challenge.latitude = lat;
        challenge.longitude = lng;
        ChallengeQueryHelper.saveChallenge(c, challenge);
    }

    private double[] parseStringLocation(String locationString)
    {
        double[] latLng = null;
        if (!TextUtils.isEmpty(locationString))
        {
            String latString;
            String lngString;
            // The search for the sign that begins longitude starts at index 1 and looks for '-'
            // before '+'. For "+12.5-3.25", index is 5, so latString is "+12.5" and lngString is
            // "-3.25". The string must contain a sign after its first character; if it has none,
            // index stays -1 and substring throws.
            int index = locationString.indexOf("-", 1);
            if (index < 0)
                index = locationString.indexOf("+", 1);

            latString = locationString.substring(0, index);
            lngString = locationString.substring(index);

            double lat = parseSignedString(latString);
            double lng = parseSignedString(lngString);

            latLng = new double[]{lat, lng};
        }
        return latLng;
    }

    private double parseSignedString(String elem)
    {
        StringBuilder sb = new StringBuilder(elem);
        // A leading '+' is removed before parsing, so "+12.5" becomes 12.5.
        if (sb.charAt(0) == '+')
            sb = sb.deleteCharAt(0);

        return Double.parseDouble(sb.toString());
    }

    /**
     * Builds the ffmpeg command that creates the clip; the output path is appended by the caller.
     */
    public abstract String callFfmpeg(Context c) throws Exception;

    /**
     * An output counts as viable only if it exists and is larger than MIN_VIABLE_FILE_SIZE bytes.
     * Any other output throws FFmpegDiedException.
     */
    public static void checkVideoBasics(File tempClipFile) throws FFmpegDiedException
    {
        if(!tempClipFile.exists()){
            throw new FFmpegDiedException("Clip not found");
        }
        else if(tempClipFile.length() <= MIN_VIABLE_FILE_SIZE){
            throw new FFmpegDiedException("Clip exists but smaller than minimum");
        }
    }

    protected void cleanUp()
    {
    }

    /**
     * Debug helper: copies the file to the public Movies directory.
     */
    @SuppressWarnings("UnusedDeclaration")
    private void moveFileToExternal(File file)
    {
        if (file != null && file.exists())
        {
            TouchlabLog.d(getClass(),"clip exists bitches, suck it...located here:" + file.getAbsolutePath());
            File tempDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), file.getName());
            try {
                TouchlabLog.d(getClass(),"copying?");
                IOUtils.copy(file, tempDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
            TouchlabLog.d(getClass(),"copying done?");
        }
        else
        {
            TouchlabLog.d(getClass(),"CLIP DOES NOT EXIST?!?!");
        }
    }

    protected void logDriveSpace(Context c)
    {
        String dataDriveSpace = driveSpaceDesc(c, Environment.getDataDirectory());
        String storageDriveSpace = driveSpaceDesc(c, Environment.getExternalStorageDirectory());

        TouchlabLog.d(getClass(), "Internal drive space: " + dataDriveSpace + "/External drive space: " + storageDriveSpace);
    }

    private String driveSpaceDesc(Context c, File path)
    {
        StatFs stat = new StatFs(path.getPath());
        // Block size is held as a long, so the product is computed in long. For example, 1,000,000
        // available blocks × 4096 bytes gives 4,096,000,000 bytes without overflow.
        long bks = stat.getBlockSize();
        long bytesFree = stat.getAvailableBlocks() * bks;
        String formatedDataDriveSize = Formatter.formatFileSize(c, bytesFree);
        return formatedDataDriveSize;
    }

    /**
     * The clip is checked by merging it with the composition end file for the current video size.
     * The result is true only if the merged file exists, and that merged file is then deleted. A
     * null result from the merge counts as failure.
     */
    public static boolean checkClipHeaders(Context c, File tempClipFile)
    {
        TouchlabLog.d(AbstractChallengeMakerCommand.class, "Checking headers from command");
        TouchlabLog.d(AbstractChallengeMakerCommand.class, "Starting checkClipHeaders");
        boolean mergeSuccess = true;

        ArrayList<File> filesToTest = new ArrayList<File>();
        Ffmpeg ffmpeg = Ffmpeg.getInstance(c);
        final AppPreferences appPreferences = AppPreferences.getInstance(c);
        String videoSize = appPreferences.getVideoSize();

        File compositionEndFile = ffmpeg.getCompositionEndFile(videoSize);

        filesToTest.add(tempClipFile);
        filesToTest.add(compositionEndFile);

        TouchlabLog.d(AbstractChallengeMakerCommand.class, "Testing the video headers before saying the clip was a success");
        File testVideo = MergeVideoFileHelper.mergeVideosToFile(c, filesToTest, true);
        if(testVideo != null && testVideo.exists()){
            TouchlabLog.d(AbstractChallengeMakerCommand.class, "Merge test was successful");
            testVideo.delete();
        }
        else
        {
            mergeSuccess = false;
        }
        return mergeSuccess;
    }

    @Override
    public void onRuntimeMessage(Context c, String message, Map args)
    {
        // If the challenge has not been loaded yet, it is looked up by id, but only for
        // CHALLENGE_DELETED messages. A failed lookup is logged and leaves target null.
        Challenge target = challenge;
        if (target == null && message.equals(CHALLENGE_DELETED))
        {
            try
            {
                target = ChallengeQueryHelper.findChallengeForId(c, challengeId);
            }
            catch (Exception e)
            {
                TouchlabLog.e(AbstractChallengeMakerCommand.class, "Failed lookup", e);
            }
        }
        // This command removes itself only when its challenge's string representation equals the
        // CHALLENGE_BRAND_NAME argument. A missing argument never matches.
        if (message.equals(CHALLENGE_DELETED) && target != null && target.getStringRepresentation().equals(args.get(CHALLENGE_BRAND_NAME)))
        {
            try
            {
                removeSelf(c);
            }
            catch (StorageException e)
            {
                TouchlabLog.e(AbstractChallengeMakerCommand.class, "Failed removal", e);
            }
        }
    }

    public static void postCommandAndUpdateNotification(final Context context, final Command c)
    {

        // The command is submitted on a new thread, so this method returns before submission
        // finishes.
        new Thread()
        {
            @Override
            public void run()
            {
                BusHelper.submitCommandSync(context, c);
            }
        }.start();
    }

    /**
     * sends out a broadcast message to show that we have created video
     * @param challenge the created challenge
     */
    private static void broadcastClipped(Context c, Challenge challenge, File clip)
    {
        AppPreferences.getInstance(c).applyPreference("has_clip", true);
        Intent challengeCreatedIntent = new Intent().setAction(ACTION_CHALLENGE_CREATED)
                .putExtra("video_name", clip.getName())
                .putExtra("challenge_id", challenge.localId);
        LocalBroadcastManager.getInstance(c).sendBroadcast(challengeCreatedIntent);
    }

    private static void broadcastClipFailed(Context c, Challenge challenge, long totalTime)
    {
        Intent clippingFailed = new Intent().setAction("challenge_failed_action").putExtra("challenge_id", challenge.localId)
                .putExtra("TOTAL_BUILD_TIME", totalTime);
        LocalBroadcastManager.getInstance(c).sendBroadcast(clippingFailed);

        String message = String.format(c.getString(R.string.clip_failed_challenge), challenge.name);

        Notification.Builder builder = CrowdsNotificationHelper.getBaseBuilder(c, challenge);

        CrowdsNotificationHelper.getNotificationManager(c)
                .notify(NOTIFICATION_CHALLENGE_FAILED, builder.setContentText(message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setTicker(c.getString(R.string.clipping_failed)).build());
    }

    @Override
    public boolean same(Command command)
    {
        // Because this always returns false, no two commands of this type are treated as the same.
        return false;
    }

    static class ClipVideoQuery implements CommandQuery
    {
        /**
         * Once any queued command matches, this stays true for the rest of the query.
         */
        private boolean         amIClipping;
        private Challenge challenge;

        ClipVideoQuery(Challenge challenge)
        {
            this.challenge = challenge;
        }

        public boolean isAmIClipping()
        {
            return amIClipping;
        }

        @Override
        public void runQuery(Command c)
        {
            if (c instanceof AbstractChallengeMakerCommand)
            {
                AbstractChallengeMakerCommand cvc = (AbstractChallengeMakerCommand) c;
                // A match is made by comparing the command's challengeId with the challenge's
                // localId.
                if (cvc.challengeId == challenge.localId)
                    amIClipping = true;
            }
        }
    }

    static class CountClipsQuery implements CommandQuery
    {
        /**
         * Counts every queued command of this type, whatever challenge it belongs to.
         */
        int count = 0;
        @Override
        public void runQuery(Command c)
        {
            if(c instanceof AbstractChallengeMakerCommand)
                count++;
        }
    }

    public static boolean isClipping(OseApplication application, Challenge challenge)
    {
        // The result is true if any queued challenge maker command targets this challenge.
        ClipVideoQuery query = new ClipVideoQuery(challenge);
        application.getProvider().queryAll(query);

        return query.isAmIClipping();
    }

    public static boolean atLeastOneClipping(OseApplication application)
    {
        CountClipsQuery query = new CountClipsQuery();
        application.getProvider().queryAll(query);

        return query.count > 0;
    }

    String generateTempBuildName()
    {
        // The name is unique only to the millisecond in which it is created.
        return "temp_" + System.currentTimeMillis() + ".mp4";
    }

    @Override
    public void onPermanentError(Context c, PermanentException e)
    {
        // After the superclass handling, the exception is sent to Crashlytics and to an issue
        // report that names the concrete command class.
        super.onPermanentError(c, e);
        Crashlytics.logException(e);
        IssueReporter.sendIssueReport(c, true, "Clip Permanent error (" + getClass().getSimpleName()+")", e, OseApplication.createIssueParams(c));
        e.printStackTrace();
    }

    @Override
    public void onSuccess(Context c)
    {
        super.onSuccess(c);

        // The challenge-table broadcast is sent first. When a clip path was saved, the upload
        // command is then submitted synchronously and a success notification is posted.
        BroadcastSender.makeChallengeTableBroadcast(c);

        //Server Upload
        if(challenge.localClipPath != null)
        {
            BusHelper.submitCommandSync(c, new UploadChallengeSubmissionToServerCommand(challenge.localId, challenge.localClipPath));
        }

        if (challenge.localClipPath != null)
        {
            String message = String.format(c.getString(R.string.challenge_upload_succeeded), challenge.name);

            Notification.Builder builder = CrowdsNotificationHelper.getBaseBuilder(c, challenge);

            CrowdsNotificationHelper.getNotificationManager(c)
                    .notify(AbstractChallengeMakerCommand.NOTIFICATION_CHALLENGE_UPLOAD_SUCCEEDED, builder.setContentText(message)
                            .setStyle(new Notification.BigTextStyle().bigText(message))
                            .setTicker(c.getString(R.string.entry_submitted)).build());
        }
    }

    private static final int NOTIFICATION_CHALLENGE_UPLOAD_SUCCEEDED = 2015;
}
