/*
 * Cuts a short clip for a challenge entry out of a source video with FFmpeg on a shared background
 * queue, then hands the clip to an upload command. run loads the challenge, reads location and
 * capture time from the video metadata with fallbacks, and builds a shell command from callFfmpeg
 * and getFilterPart. The command writes a temp file, which is size-checked and copied into the
 * crowds folder, with up to four attempts. On success run sets localClipPath, which onComplete
 * needs, along with the location, date and challenge fields run filled in, to queue the upload and
 * notify; on failure run broadcasts, notifies and throws.
 */
package co.touchlab.android.onesecondeveryday.tasks;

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
import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.ffmpeg.transformation.FFmpegDiedException;
import co.touchlab.android.onesecondeveryday.helper.ShellProcess;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.superbus.UploadChallengeSubmissionToServerCommand;
import co.touchlab.android.onesecondeveryday.tasks.persisted.PersistedTaskQueueFactory;
import co.touchlab.android.onesecondeveryday.tasks.queries.ChallengeProcessingQuery;
import co.touchlab.android.onesecondeveryday.util.CrowdsNotificationHelper;
import co.touchlab.android.onesecondeveryday.util.FileUtils;
import co.touchlab.android.onesecondeveryday.util.StringUtils;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.Task;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.helper.KeepAliveService;
import co.touchlab.android.threading.tasks.helper.ServiceBackedQueueListener;
import co.touchlab.android.threading.tasks.helper.WakeLockQueueListener;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Joiner;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ClipChallengeVideoTask extends Task {
    /**
     * Action of the local broadcast sent by broadcastClipped, carrying the clip file name under
     * "video_name" and the challenge's local id under "challenge_id".
     */
    public static final String ACTION_CHALLENGE_CREATED = "action_challenge_created";
    /**
     * Sent once at the top of run, before any attempt, so listeners can show that clipping began.
     */
    public static final String ACTION_CLIPPING_STARTED = "clipping_started";
    /**
     * Timeout in milliseconds given to ShellProcess.shellExecute for one FFmpeg run.
     */
    public static final int TEN_MINUTES = 600000;
    public static final int ONE_SECOND = 1000;
    /**
     * Holds the same value, 2015, as NOTIFICATION_CHALLENGE_FAILED, so both notifications use one
     * id and whichever is posted later replaces the earlier one.
     */
    private static final int NOTIFICATION_CHALLENGE_UPLOAD_SUCCEEDED = 2015;
    public static final int NOTIFICATION_CHALLENGE_FAILED = 2015;
    /**
     * In bytes; checkVideoBasics rejects an output of this size or smaller, so a 2048-byte file
     * fails and a 2049-byte one passes.
     */
    public static final int MIN_VIABLE_FILE_SIZE = 2048;
    /**
     * 30000 ms, the distance before the wanted position at which callFfmpeg starts its coarse
     * seek; see callFfmpeg for a traced example.
     */
    public static final int SEEK_TO_LIMIT = ONE_SECOND * 30;

    /**
     * Created lazily by loadClipperQueue and shared by every task of this class in the process.
     */
    private static TaskQueue clipperQueue;
    /**
     * Loaded at the start of run and read again by the broadcast helpers and by onComplete.
     */
    private Challenge challenge;
    private final String videoAbsPath;
    private final String email;
    /**
     * Position in the source video, in milliseconds, where the clip should start.
     */
    private final int mVideoPosition;
    private String tags;
    /**
     * Boxed so that null means unknown; once set on one attempt, later attempts keep the value and
     * skip the app-location fallback.
     */
    private Double latitude;
    private Double longitude;
    private final int challengeId;
    private boolean highQuality = false;
    /**
     * Capture time in epoch milliseconds; null until run sets it from the metadata date or from
     * the file's modification time.
     */
    private Long clipDate;
    /**
     * Set only after a successful build; onComplete uses it as the signal to upload.
     */
    private String localClipPath;

    public ClipChallengeVideoTask(int challengeId, String videoAbsPath, int videoPosition, String email) {
        this.challengeId = challengeId;
        this.videoAbsPath = videoAbsPath;
        mVideoPosition = videoPosition;
        this.email = email;
    }

    public ClipChallengeVideoTask(int challengeId, String mSrcVideoPath, int mVideoPosition,
                                  String email, String tags, boolean highQuality) {
        this(challengeId, mSrcVideoPath, mVideoPosition, email);
        this.tags = tags;
        this.highQuality = highQuality;
    }

    public static void runTask(Context context, ClipChallengeVideoTask clipChallengeBuildLowTask) {
        loadClipperQueue(context).execute(clipChallengeBuildLowTask);
    }

    /**
     * Synchronized so that concurrent first calls create the "clipper" queue only once; the
     * wake-lock and keep-alive-service listeners are added only at creation.
     */
    public static synchronized TaskQueue loadClipperQueue(Context context) {
        if (clipperQueue == null) {
            clipperQueue = TaskQueue.loadQueue(context, "clipper");
            clipperQueue.addListener(new WakeLockQueueListener(context));
            clipperQueue.addListener(new ServiceBackedQueueListener(context, KeepAliveService.class));
        }

        return clipperQueue;
    }

    public String getVideoAbsPath() {
        return videoAbsPath;
    }

    public int getChallengeId() {
        return challengeId;
    }

    /**
     * @param context
     * @return true if we should bypass the rest of the method as it's already been done...
     * @throws Exception
     */
    protected boolean checkOkAlready(Context context) throws Exception {
        // Hook for subclasses; a true result makes run return at the start of an attempt without
        // building, broadcasting or setting localClipPath.
        return false;
    }

    protected void debug(String message) {
        TouchlabLog.d(ClipChallengeVideoTask.class, message);
    }

    @Override
    protected void run(Context context) throws Throwable {
        // Fetched before any work so that both the failure path and onComplete have the challenge.
        challenge = ChallengeQueryHelper.findChallengeForId(context, challengeId);

        // Broadcast that we've started the clipping process so the UI can update as expected
        Intent startedIntent = new Intent()
                .setAction(ACTION_CLIPPING_STARTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(startedIntent);

        // Stays 0 when the package lookup fails; it is only used inside the analytics event names.
        int version = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        AppPreferences preferences = AppPreferences.getInstance(context);
        // Set true for the length of the build loop and reset to false after it; the early return
        // from checkOkAlready and a rethrown OutOfMemoryError leave it true.
        preferences.setCleanOrphans(true);

        File createdClipFile = null;
        int attemptCounter = 0;
        boolean built = false;
        String videoSize = preferences.getVideoSize();

        long allStart = System.currentTimeMillis();

        // Trying a few times so that we have a better chance of success.
        while (!built && attemptCounter <= 3) {
            attemptCounter++;

            // Lets subclasses skip the work if it has already been done
            try {
                // An exception from the hook is only logged; the attempt goes on to build the
                // clip.
                if (checkOkAlready(context))
                    return;
            } catch (Exception e) {
                TouchlabLog.w(getClass(), "Just properties call failed on attempt " + attemptCounter, e);
            }

            File video = new File(videoAbsPath);

            // A fresh retriever for each attempt, released in finally whether or not the metadata
            // read succeeds.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            String strlocation;
            String strDate;
            try {
                mediaMetadataRetriever.setDataSource(video.getAbsolutePath());
                strlocation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                strDate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            } catch (Exception e) {
                TouchlabLog.w(getClass(), "Reading video metadata failed on attempt " + attemptCounter, e);
                strlocation = null;
                strDate = null;
            } finally {
                mediaMetadataRetriever.release();
            }
            if (strlocation != null) {
                // A null result from parseStringLocation leaves latitude and longitude as they
                // were.
                double[] coord = parseStringLocation(strlocation);
                if (coord != null) {
                    latitude = coord[0];
                    longitude = coord[1];
                }
            }

            // Falls back to the application's last known location when the metadata gave none; if
            // that is null too, the coordinates stay null and are passed on as null.
            if (latitude == null || longitude == null) {
                Location location = ((OseApplication) context.getApplicationContext()).getLocation();
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            }

            if (strDate != null) {

                try {
                    // Parses the metadata date in UTC against a fixed yyyyMMdd'T'HHmmss.SSS'Z'
                    // pattern; a string that doesn't match is logged to Crashlytics and clipDate
                    // falls through to the file time.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));
                    final Date parse = simpleDateFormat.parse(strDate);
                    clipDate = parse.getTime();
                } catch (ParseException e) {
                    Crashlytics.logException(e);
                }
            }

            // Used when the metadata had no date or it didn't parse; File.lastModified returns 0
            // when the file is missing.
            if (clipDate == null) {
                clipDate = video.lastModified();
            }

            // Millisecond-based name, so each attempt writes a new temp file in makecrowd under
            // the app's files directory.
            String tmpfilename = generateTempBuildName();

            File dirTemp = new File(context.getFilesDir(), "makecrowd");
            dirTemp.mkdirs();
            File tempOutputFile = new File(dirTemp, tmpfilename);
            String tempOutputAbsPath = tempOutputFile.getAbsolutePath();


            try {

                //This sends the call to ffmpeg through the shell
                TouchlabLog.d(getClass(), "Calling on FFmpeg from the command");
                // Log our disk space available
                logDriveSpace(context);

                // printenv runs first so the environment appears in the shell output; the output
                // path goes last, in single quotes so that a path with spaces stays one argument.
                String command = "printenv;" + callFfmpeg(context);
                command += " '" + tempOutputAbsPath + "'";
                long start = System.currentTimeMillis();
                //This is the log message with tons of details, as to why clipping fails
                debug("Start clipping command: " + command);
                // Runs the command in a shell with a ten-minute limit; any exception it throws
                // sends the attempt to the catch blocks below.
                ShellProcess.shellExecute(context, command, TEN_MINUTES, true);
                long time = System.currentTimeMillis() - start;
                Debug.i("finished", time, time / 1000);

                // Throws FFmpegDiedException when FFmpeg left no file, or a file of at most
                // MIN_VIABLE_FILE_SIZE bytes, which counts as a failed attempt.
                checkVideoBasics(tempOutputFile);

                String filename = generateFinalBuildName();
                File dir = new File(context.getFilesDir(), "crowds");
                dir.mkdirs();
                // Assigned before the copy, so a failed copy leaves it non-null while built stays
                // false; the check after the loop needs both.
                createdClipFile = new File(dir, filename);
                FileUtils.copy(tempOutputFile, createdClipFile);
            } catch (OutOfMemoryError e) {
                TouchlabLog.sendAnalytics(context, "clip_build_final_" + version, "fail_mem_" + attemptCounter + "_" + videoSize, Build.MODEL, (long) attemptCounter);
                throw e;
            } catch (Exception e) {
                TouchlabLog.w(getClass(), "Exception on attempt " + attemptCounter, e);
                TouchlabLog.sendAnalytics(context, "clip_build_" + version, "fail_exception_" + attemptCounter + "_" + videoSize, Build.MODEL, (long) attemptCounter);
                continue;
            } catch (Throwable e) {
                TouchlabLog.e(getClass(), "Throwable on attempt " + attemptCounter, e);
                TouchlabLog.sendAnalytics(context, "clip_build_" + version, "fail_throwable_" + attemptCounter + "_" + videoSize, Build.MODEL, (long) attemptCounter);
                continue;
            } finally {
                // Runs on success and on failure, so the temp file is removed at the end of each
                // attempt; only the copy in crowds remains.
                if (tempOutputFile != null && tempOutputFile.exists()) {
                    tempOutputFile.delete();
                }

            }

            // Reached only when the copy finished without throwing.
            built = true;
        }

        preferences.setCleanOrphans(false);

        // Success: reports the attempt count, records the path for onComplete and broadcasts the
        // new clip.
        if (createdClipFile != null && built) {
            TouchlabLog.sendAnalytics(context, "clip_build_final_" + version, "success_" + attemptCounter + "_" + videoSize, Build.MODEL, (long) attemptCounter);
            TouchlabLog.d(getClass(), "Broadcast that a clip was created: " + createdClipFile.getAbsolutePath());

            localClipPath = createdClipFile.getAbsolutePath();

            broadcastClipped(context, challenge, createdClipFile);
        } else {
            // All attempts failed: reports, broadcasts the failure with the total time since
            // allStart in milliseconds, and throws so the task ends in error.
            TouchlabLog.sendAnalytics(context, "clip_build_final_" + version, "fail_" + attemptCounter + "_" + videoSize, Build.MODEL, (long) attemptCounter);

            broadcastClipFailed(context, challenge, System.currentTimeMillis() - allStart);

            throw new RuntimeException("Couldn't create clip");
        }
    }

    /**
     * Logs free space on the data partition and on external storage before each FFmpeg run.
     */
    protected void logDriveSpace(Context context) {
        String internalSpace = driveSpaceDesc(context, Environment.getDataDirectory());
        String externalSpace = driveSpaceDesc(context, Environment.getExternalStorageDirectory());
        TouchlabLog.d(getClass(), "Internal drive space: " + internalSpace + "/External drive space: " + externalSpace);
    }

    private String driveSpaceDesc(Context context, File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Available bytes are blocks times block size; for example, 250,000 blocks of 4,096 bytes
        // give 1,024,000,000 bytes, which Formatter turns into a short size string.
        long available = availableBlocks * blockSize;

        return Formatter.formatFileSize(context, available);
    }

    private static void broadcastClipped(Context context, Challenge challenge, File createdClipFile) {
        // Sets the "has_clip" preference before the broadcast goes out.
        AppPreferences.getInstance(context).applyPreference("has_clip", true);
        Intent createdIntent = new Intent()
                .setAction(ACTION_CHALLENGE_CREATED)
                .putExtra("video_name", createdClipFile.getName())
                .putExtra("challenge_id", challenge.localId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(createdIntent);
    }

    private static void broadcastClipFailed(Context context, Challenge challenge, long time) {
        // The failure broadcast carries the challenge's local id and the build time in
        // milliseconds under "TOTAL_BUILD_TIME".
        Intent createdIntent = new Intent()
                .setAction("challenge_failed_action")
                .putExtra("challenge_id", challenge.localId)
                .putExtra("TOTAL_BUILD_TIME", time);

        LocalBroadcastManager.getInstance(context).sendBroadcast(createdIntent);

        // The clip_failed_challenge string is formatted with the challenge name.
        String notificationText = String.format(context.getString(R.string.clip_failed_challenge), challenge.name);

        Notification.Builder notificationBuilder =
                CrowdsNotificationHelper.getBaseBuilder(context, challenge)
                        .setContentText(notificationText)
                        .setStyle(new Notification.BigTextStyle()
                                        .bigText(notificationText)
                        ).setTicker(context.getString(R.string.clipping_failed));

        CrowdsNotificationHelper.getNotificationManager(context)
                .notify(NOTIFICATION_CHALLENGE_FAILED, notificationBuilder.build());
    }

    /**
     * Splits the string at the sign of the longitude, searching from index 1 to skip the
     * latitude's own sign, first for "-" and then for "+". For "+40.0000-075.0000/" the split is
     * at index 8, giving "+40.0000" and "-075.0000/"; the trailing slash is dropped and the result
     * is {40.0, -75.0}. Returns null for empty input or when no second sign exists.
     */
    private double[] parseStringLocation(String strlocation) {
        double[] ret;

        if (TextUtils.isEmpty(strlocation))
            ret = null;
        else {
            //+40.0000-075.0000/
            int stopitem = strlocation.indexOf("-", 1);
            // A positive longitude has no "-" after index 0, so the "+" is used; for example,
            // "-33.0000+151.0000/" splits at index 8.
            if (stopitem < 0)
                stopitem = strlocation.indexOf("+", 1);
            if (stopitem < 0)
                return null;
            String latstring = strlocation.substring(0, stopitem);
            String longstring = strlocation.substring(stopitem);
            if (longstring.endsWith("/"))
                longstring = longstring.substring(0, longstring.length() - 1);
            // Double.parseDouble throws NumberFormatException on a part that isn't a number, and
            // neither method here catches it.
            ret = new double[]{parseSignedString(latstring), parseSignedString(longstring)};
        }
        return ret;
    }

    /**
     * Drops a leading "+" before parsing and leaves a leading "-" to Double.parseDouble, so
     * "+40.0000" gives 40.0 and "-075.0000" gives -75.0.
     */
    private double parseSignedString(String str) {
        String sign = str.substring(0, 1);
        if ("+".equals(sign))
            str = str.substring(1);
        return Double.parseDouble(str);
    }

    /**
     * Used to check for the most basic stuff we know should be true
     *
     * @param tempOutputFile
     * @throws FFmpegDiedException
     */
    public static void checkVideoBasics(File tempOutputFile) throws FFmpegDiedException {
        // The missing-file check comes first, then the size check against MIN_VIABLE_FILE_SIZE.
        if (!tempOutputFile.exists())
            throw new FFmpegDiedException("Clip not found");
        if (tempOutputFile.length() <= MIN_VIABLE_FILE_SIZE)
            throw new FFmpegDiedException("Clip exists but smaller than minimum");
    }

    @Override
    protected boolean handleError(Context context, Throwable error) {
        return false;
    }

    String generateTempBuildName() {
        return "temp_" + System.currentTimeMillis() + ".mp4";
    }

    private String generateFinalBuildName() {
        // Includes the challenge id and the current time in milliseconds, e.g. "challenge_7_"
        // followed by the millis and ".mp4".
        return "challenge_" + challengeId + "_" + System.currentTimeMillis() + ".mp4";
    }

    @Override
    protected void onComplete(Context context) {
        // Posts the task itself first, so event-bus subscribers hear of each completion, whether
        // or not a clip was built.
        EventBusExt.getDefault().post(this);

        // localClipPath is set only by a successful build, so a run that returned early from
        // checkOkAlready queues no upload.
        if (localClipPath != null) {

            // Passes the values run collected; latitude and longitude may be null, and clipDate
            // comes from the metadata or the file time.
            UploadChallengeSubmissionToServerCommand uploadChallengeSubmissionToServerCommand =
                    new UploadChallengeSubmissionToServerCommand(challenge.localId.intValue(), localClipPath, email, tags, latitude, longitude, clipDate);

            // Queued on the persisted task queue, not on the clipper queue.
            PersistedTaskQueueFactory.getInstance(context).execute(uploadChallengeSubmissionToServerCommand);

            String notificationText = String.format(context.getString(R.string.challenge_upload_succeeded), challenge.name);

            Notification.Builder notificationBuilder =
                    CrowdsNotificationHelper.getBaseBuilder(context, challenge)
                            .setContentText(notificationText)
                            .setStyle(new Notification.BigTextStyle()
                                            .bigText(notificationText)
                            ).setTicker(context.getString(R.string.entry_submitted));

            // Uses the id shared with the failure notification.
            CrowdsNotificationHelper.getNotificationManager(context)
                    .notify(NOTIFICATION_CHALLENGE_UPLOAD_SUCCEEDED, notificationBuilder.build());
        }
    }

    /**
     * Runs a ChallengeProcessingQuery for this id against the clipper queue, then returns the
     * query's challengeProcessing flag.
     */
    public static boolean isClipping(Context context, int challengeId) {
        ChallengeProcessingQuery query = new ChallengeProcessingQuery(challengeId);
        loadClipperQueue(context).query(query);
        return query.challengeProcessing;
    }

    private String callFfmpeg(Context context) throws Exception {
        Ffmpeg ffmpeg = Ffmpeg.getInstance(context);

        // Seek close to the position first, then start the clip from there
        int seekToPosition = mVideoPosition - SEEK_TO_LIMIT;
        seekToPosition = seekToPosition <= 0 ? 0 : seekToPosition;

        int startPosition = seekToPosition > 0 ? SEEK_TO_LIMIT : mVideoPosition;
        String start;
        if (seekToPosition == 0) {
            start = null;
        } else {
            start = StringUtils.formatSecondsToTimeStringForFFmpeg((float) seekToPosition / 1000f);
        }
        float clipStart = ((float) startPosition / 1000f);
        // Below 0 only when mVideoPosition itself is negative, since any positive seek uses
        // SEEK_TO_LIMIT as the offset.
        if (clipStart < 0)
            clipStart = 0;
        String offset = StringUtils.formatSecondsToTimeStringForFFmpeg(clipStart);

        // The challenge is looked up again by id here, apart from the one run loaded.
        Challenge challenge1 = ChallengeQueryHelper.findChallengeForId(context, challengeId);
        String filterPart = getFilterPart(context, ffmpeg, videoAbsPath, challenge1.toString());

        // start is null when no coarse seek is needed.
        String commands = ffmpeg.commands.clipOneSecond(videoAbsPath,
                start,
                offset,
                "1",
                filterPart,
                "",
                highQuality
        );

        return commands;
    }

    /**
     * Builds a comma-separated FFmpeg filter chain from ffmpeg.commands: transpose for rotation,
     * scale and pad toward a 1920x1080 frame, then the SAR and DAR filters.
     */
    private String getFilterPart(Context context, Ffmpeg ffmpeg, String overlayVideoPath,
                                 String vignetteText) throws
            Exception {

        debug("Inspecting the video for its properties/metadata");
        VideoProperties videoProps = ffmpeg.inspectVideo(context, overlayVideoPath);

        List<String> videoFilters = new ArrayList<>();

        int rotation = videoProps.rotation;

        // Any positive rotation adds a transpose filter; transposeFilter works out its form from
        // the rotation.
        if (rotation > 0) {
            debug("Adding rotation to the video filter");
            videoFilters.add(ffmpeg.commands.transposeFilter(rotation));
        }

        // True when the rotation is an odd multiple of 90: 90 and 270 give 1 and 3, while 180
        // gives 2; width and height are then swapped so the math below uses the displayed
        // orientation.
        boolean overlayIsPortrait = (((rotation / 90) % 2) > 0);

        int overlayWidth = overlayIsPortrait ? videoProps.height : videoProps.width;
        int overlayHeight = overlayIsPortrait ? videoProps.width : videoProps.height;

        int convertWidth = 1920;
        int convertHeight = 1080;

        debug(
                "width: " + overlayWidth +
                        "/height: " + overlayHeight +
                        "/convertWidth: " + convertWidth +
                        "/convertHeight: " + convertHeight +
                        "/portrait: " + overlayIsPortrait);

        int width;
        int height;

        if (overlayWidth != convertWidth ||
                overlayHeight != convertHeight) {
            float fromWidth;
            float fromHeight;

            // Larger on a side: divide both sides by the bigger ratio. A 1920x1080 video rotated
            // 90 is 1080x1920 displayed; fromHeight 1.78 beats fromWidth 0.56, so height becomes
            // 1080 and width 1080/1.78 = 607, trimmed to 606 below.
            if (overlayWidth > convertWidth || overlayHeight > convertHeight) {
                //Incoming larger on one or both sides
                fromHeight = ((float) overlayHeight / (float) convertHeight);
                fromWidth = ((float) overlayWidth / (float) convertWidth);

                if (fromHeight > fromWidth) {
                    // Scale to fit height
                    height = convertHeight;
                    width = (int) (overlayWidth / fromHeight);
                } else {
                    // Scale to fit width
                    width = convertWidth;
                    height = (int) (overlayHeight / fromWidth);
                }
            } else if (overlayWidth < convertWidth && overlayHeight < convertHeight) {
                fromHeight = ((float) convertHeight / (float) overlayHeight);
                fromWidth = ((float) convertWidth / (float) overlayWidth);

                if (fromHeight > fromWidth) {
                    // Scale to fit width
                    width = convertWidth;
                    height = (int) (overlayHeight * fromWidth);
                } else {
                    // Scale to fit height
                    height = convertHeight;
                    width = (int) (overlayWidth * fromHeight);
                }
            } else {
                width = overlayWidth;
                height = overlayHeight;
            }

            //odd one off
            if ((width & 1) != 0)
                width--;
            if ((height & 1) != 0)
                height--;

            debug("Adding scaling to the video filter");
            videoFilters.add(ffmpeg.commands.scaleFilter(width, height));
        } else {
            width = overlayWidth;
            height = overlayHeight;
        }

        // Pads whenever the frame is narrower or shorter than 1920x1080, as with 606x1080 or
        // 1440x1080.
        if (width < convertWidth || height < convertHeight) {
            //Add padding
            debug("Adding padding to the video filter");
            videoFilters.add(ffmpeg.commands.padFilter(width, height, convertWidth, convertHeight));
        }

        // The SAR and DAR filters are added last on every path.
        debug("Setting SAR");
        videoFilters.add(ffmpeg.commands.sarFilter());
        debug("Setting DAR");
        videoFilters.add(ffmpeg.commands.darFilter());

        // Joined with commas in the order added, e.g. transpose, scale, pad, SAR, DAR for a
        // rotated small video.
        return Joiner.on(",").join(videoFilters);
    }
}
