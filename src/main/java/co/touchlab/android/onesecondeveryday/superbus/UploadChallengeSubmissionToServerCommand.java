/*
 * Uploads a recorded clip for a challenge in three steps. It asks the crowds server for a
 * pre-signed upload URL, streams the clip to that URL with an HTTP PUT, then posts the clip's
 * details as request headers to the crowds server. The clip is read from a content Uri when one
 * was given, otherwise from a file path. On completion it logs the submission and, for a
 * single-submission challenge, marks it as submitted and broadcasts the change. Every error hook
 * logs to Crashlytics.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.network.QueueClient;
import co.touchlab.android.onesecondeveryday.ui.BroadcastSender;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;
import co.touchlab.android.threading.errorcontrol.NetworkException;
import co.touchlab.android.threading.errorcontrol.SoftException;
import co.touchlab.android.threading.tasks.persisted.PersistedTask;

import com.crashlytics.android.Crashlytics;
import com.turbomanage.httpclient.HttpResponse;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class UploadChallengeSubmissionToServerCommand extends PersistedTask {

    private int challengeId;
    private String clipPath;
    /**
     * Set only by the Uri constructor. When present, it is used instead of clipPath for both
     * reading and sizing the clip.
     */
    private Uri uri;
    private String email;
    private String tags;
    private Double latitude;
    private Double longitude;
    private Long clipDate;
    private String name;
    private String location;

    public static final String CHALLENGE_UPLOAD_FAILED_ACTION = "challenge_upload_failed";

    public static final String CONTENT_TYPE = "video/mp4";
    public static final String KEY_CHALLENGE_ID = "challengeId";
    public static final String KEY_EMAIL_ADDRESS = "emailAddress";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_TAGS = "tags";
    public static final String KEY_NAME = "name";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_CLIP_DATE = "clipDate";
    public static final String KEY_SIZE = "size";
    public static final String KEY_FILE_NAME = "file_name";

    /**
     * Builds a task with every field left at its default value.
     */
    public UploadChallengeSubmissionToServerCommand(){}

    public UploadChallengeSubmissionToServerCommand(int challengeId, String clipPath, String email, String tags, Double latitude, Double longitude, Long clipDate) {
        this.challengeId = challengeId;
        this.clipPath = clipPath;
        this.email = email;
        this.tags = tags;
        this.latitude = latitude;
        this.longitude = longitude;
        this.clipDate = clipDate;
    }

    public UploadChallengeSubmissionToServerCommand(int challengeId, Uri uri, String email, String tags, Double latitude, Double longitude, Long clipDate)
    {
        // The cast selects the String constructor, so clipPath stays null and uri is used instead.
        this(challengeId,(String)null, email, tags, latitude, longitude, clipDate);
        this.uri = uri;
    }

    @Override
    public String logSummary() {
        return "UploadChallengeSubmissionToServerCommand challengeId: " + challengeId + "  clipPath: " + clipPath;
    }

    @Override
    public boolean same(PersistedTask command) {
        // No other task is ever reported as the same as this one.
        return false;
    }

    @Override
    public void onComplete(final Context context) {
        super.onComplete(context);

        FlurryHelper.logCrowdSecondSubmitted();

        try {
            Challenge challenge = ChallengeQueryHelper.findChallengeForId(context, challengeId);

            // Multi-submission challenges are never flagged. A single-submission challenge is
            // saved and broadcast only the first time.
            if (!challenge.multiSubmission && !challenge.hasVideoSubmitted) {
                challenge.hasVideoSubmitted = true;
                ChallengeQueryHelper.saveChallenge(context, challenge);

                BroadcastSender.makeChallengeTableBroadcast(context);
            }
        } catch (SQLException e) {
            // A database failure here is rethrown unchecked, after the upload itself has already
            // finished.
            throw new RuntimeException(e);
        }

    }

    @Override
    protected void onTransientError(Context context, SoftException error) {
        super.onTransientError(context, error);
        Crashlytics.logException(error);
    }

    @Override
    protected void onPermanentError(Context context, Throwable error) {
        super.onPermanentError(context, error);
        Crashlytics.logException(error);
    }

    @Override
    public void run(Context context) throws SoftException, Throwable {
        TouchlabLog.d(getClass(), "Getting pre-signed url");
        // Fetches the pre-signed URL first; its path later supplies the file name sent to the
        // server.
        String presignedUrl = getPresignedUrl(context);

        InputStream inputStream = getInputStream(context);
        // getContentLength supplies the size used for both the fixed PUT length and the size header.
        // Both are cast to int, so the value must fit in an int.
        long contentLength;
        try {
            contentLength = getContentLength(context, inputStream);

            TouchlabLog.d(getClass(), "Uploading file with size " + contentLength + " to " + presignedUrl);
            streamToS3(presignedUrl, inputStream, contentLength);
        } finally {
            // The stream is closed whether the upload succeeds or throws.
            inputStream.close();
        }

        TouchlabLog.d(getClass(), "Posting metadata to 1SE server");
        // Metadata is posted only after the PUT returned 200; a failed upload throws before this
        // line is reached.
        postTo1seServer(context, presignedUrl, (int) contentLength);
    }

    private long getContentLength(Context context, InputStream inputStream) throws IOException {
        // For a Uri, uses the length the content provider declares when it knows it.
        if (uri != null) {
            AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd != null) {
                try {
                    long length = afd.getLength();
                    if (length != AssetFileDescriptor.UNKNOWN_LENGTH) {
                        return length;
                    }
                } finally {
                    afd.close();
                }
            }
        }
        // Used for file paths, a null descriptor or an unknown length. This is the stream's own
        // count of bytes readable without blocking, taken before any byte has been read.
        return inputStream.available();
    }

    public InputStream getInputStream(Context context) throws FileNotFoundException {
        InputStream inputStream;
        if(uri != null)
        {
            inputStream = context.getContentResolver().openInputStream(uri);
        }
        else
        {
            inputStream = new FileInputStream(clipPath);
        }
        return inputStream;
    }

    public String getPresignedUrl(Context context) throws NetworkException
    {
        // Sends a GET for getUploadUrl on the crowds base URL; the response body is taken as the
        // URL text.
        QueueClient httpClient = new QueueClient(context.getString(R.string.crowds_url));
        HttpResponse httpResponse = httpClient.get("getUploadUrl", null);
        // Turns an error response into a NetworkException before the body is read.
        httpClient.checkAndThrowError();
        return httpResponse.getBodyAsString();
    }

    public void streamToS3(String uri, InputStream inputStream, long contentLength) throws IOException {
        URL url = new URL(uri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            connection.setRequestMethod("PUT");
            // Fixed-length mode sends the declared size up front, so the body written below has to
            // match contentLength.
            connection.setFixedLengthStreamingMode((int) contentLength);

            byte[] buffer = new byte[4096];
            long read;
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            long totalRead = 0;
            while ((read = inputStream.read(buffer)) != -1) {
                totalRead += read;
                outputStream.write(buffer, 0, (int)read);
                // Each chunk of up to 4096 bytes is flushed and the running total logged. A
                // 10000-byte clip logs 4096, 8192, then 10000.
                outputStream.flush();
                TouchlabLog.d(getClass(), "Uploading: " + totalRead + " / " + contentLength);
            }
            outputStream.close();

            int responseCode = connection.getResponseCode();
            // Any status other than 200 counts as failure, so the metadata post never runs for a
            // rejected upload.
            if (responseCode != 200) {
                throw new RuntimeException("S3 put failed: " + responseCode);
            }
        } finally {
            // Releases the connection on both success and failure.
            connection.disconnect();
        }
    }

    public void postTo1seServer(Context context, String uri, int contentLength) throws Throwable {
        Uri uploadedClip = Uri.parse(uri);
        // Takes the file name from the last path segment of the upload URL; the query string is
        // not part of the path. For path "/uploads/abc.mp4", dropping the slash gives
        // "uploads/abc.mp4", which splits into "uploads" and "abc.mp4", so fileName is "abc.mp4".
        String slashTrimmedPath = uploadedClip.getPath().substring(1);
        String[] splitPath = StringUtils.split(slashTrimmedPath, '/');
        String fileName = splitPath[splitPath.length - 1];

        QueueClient httpClient = new QueueClient(context.getString(R.string.crowds_url));
        httpClient.setConnectionTimeout(10000);
        httpClient.addHeader(KEY_CHALLENGE_ID, Integer.toString(challengeId));
        // Optional fields become headers only when present: email, tags, name and location when
        // non-empty, and the coordinates only when both are set.
        if (!TextUtils.isEmpty(email)) {
            httpClient.addHeader(KEY_EMAIL_ADDRESS, email);
        }
        if (latitude != null && longitude != null) {
            httpClient.addHeader(KEY_LATITUDE, String.valueOf(latitude));
            httpClient.addHeader(KEY_LONGITUDE, String.valueOf(longitude));
        }
        if (!TextUtils.isEmpty(tags)) {
            httpClient.addHeader(KEY_TAGS, tags);
        }
        if (!TextUtils.isEmpty(name)) {
            httpClient.addHeader(KEY_NAME, name);
        }
        if (!TextUtils.isEmpty(location)) {
            httpClient.addHeader(KEY_LOCATION, location);
        }
        // The device header joins manufacturer, product and model, then adds the Android release
        // after a colon.
        httpClient.addHeader(KEY_DEVICE, Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.MODEL + ": " + Build.VERSION.RELEASE);
        httpClient.addHeader(KEY_CLIP_DATE, String.valueOf(clipDate));
        httpClient.addHeader(KEY_SIZE, Integer.toString(contentLength));
        httpClient.addHeader(KEY_FILE_NAME, fileName);

        HttpResponse httpResponse = httpClient.post("saveSubmission", null);
        // Runs before the null check below, so server error statuses surface first as a
        // NetworkException.
        httpClient.checkAndThrowError();

        TouchlabLog.w(UploadChallengeSubmissionToServerCommand.class, "Uploaded clip: " + fileName);

        // A missing response is also turned into a NetworkException.
        if(httpResponse == null) {
            throw new NetworkException("No service/server not running");
        }
    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        Crashlytics.logException(error);
        return true;
    }
}
