/*
 * Task that fetches the current banner description from the banners server and downloads its
 * banner and button images into the app's files directory. run gets the JSON first, parses it with
 * Gson into BannerResponse, then saves each image under the relative path the JSON gives. Only
 * after a response has been parsed does onComplete record the banner day, move the daily index on
 * by one, store the banner id, and post a BannerLoadedEvent carrying the response. Errors from any
 * step are logged to Crashlytics through handleError.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.events.BannerLoadedEvent;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.network.QueueClient;
import co.touchlab.android.threading.errorcontrol.NetworkException;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.Task;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class LoadBannerTask extends Task {
    //Misc
    private BannerResponse response;

    //Constants
    private static final String INDEX_PATH = "banner.php";
    /**
     * Query parameter names sent to the banner endpoint.
     */
    private static final String DAILY_INDEX = "daily_index";
    private static final String LAST_BANNER = "last_banner_id";
    private static final String ROTATE_PARAM = "rotate";

    //Details
    private final int dailyIndex;
    private final  int lastBannerId;
    /**
     * dailyIndex is the base for the next stored index, written as dailyIndex + 1 in onComplete.
     */
    public LoadBannerTask(int dailyIndex, int lastBannerId){
        this.dailyIndex = dailyIndex;
        this.lastBannerId = lastBannerId;
    }

    @Override
    protected void run(Context context) throws Throwable {
        AppPreferences prefs = AppPreferences.getInstance(context);

        QueueClient queueClient = new QueueClient(context.getString(R.string.banners_url));
        // Connection timeout of 10 seconds (1000 ms × 10).
        queueClient.setConnectionTimeout(1000 * 10);

        response = fetchBannerResponse(prefs, queueClient);

        // Both images are downloaded after the JSON and with the same client; a failure on either
        // throws out of run.
        fetchAndSaveImage(context, queueClient, response.banner);
        fetchAndSaveImage(context, queueClient, response.button);
    }

    private BannerResponse fetchBannerResponse(AppPreferences prefs, QueueClient queueClient) throws Throwable {
        TouchlabLog.d(getClass(), "Fetching banner json");

        ParameterMap params = queueClient.newParams();

        // The id sent is the one stored in AppPreferences.
        params.put(LAST_BANNER, String.valueOf(prefs.getLastBannerSeenId()));
        params.put(ROTATE_PARAM, "false");

        HttpResponse httpResponse = queueClient.get(INDEX_PATH, params);

        // Throws for an error recorded by the client before the response is used.
        queueClient.checkAndThrowError();

        if (httpResponse != null)
        {
            String json = httpResponse.getBodyAsString();

            Gson gson = new Gson();

            // Parsed once and kept in the response field, which onComplete reads.
            return gson.fromJson(json, BannerResponse.class);
        }else
        {
            throw new NetworkException("No service/server not running");
        }
    }

    private void fetchAndSaveImage(Context context, QueueClient queueClient, String imgPath) throws Throwable {
        TouchlabLog.d(getClass(), "Fetching image " + imgPath);

        HttpResponse httpResponse = queueClient.get(imgPath, null);

        queueClient.checkAndThrowError();

        if (httpResponse != null)
        {
            TouchlabLog.d(getClass(), "Writing image to disk");

            File filesDir = context.getFilesDir();
            // imgPath comes from the server JSON and is taken as relative to the files directory.
            File file = new File(filesDir, imgPath);
            // Rejects any path whose canonical form is not inside the files directory, before the
            // file is opened.
            if (!isInsideDir(filesDir, file))
            {
                throw new IOException("Image path outside files directory: " + imgPath);
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try
            {
                fileOutputStream.write(httpResponse.getBody());
                fileOutputStream.flush();
            }finally
            {
                // Closing in finally releases the file even when the write fails.
                fileOutputStream.close();
            }

        }else
        {
            throw new NetworkException("No service/server not running");
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator after the base excludes a sibling such as files2 and the directory itself;
        // for example "img/a.png" passes, while "../a.png" resolves outside and is rejected.
        return filePath.startsWith(basePath + File.separator);
    }

    @Override
    protected boolean handleError(Context context, Throwable t) {
        Crashlytics.logException(t);

        // Every error is logged, and true is returned for all of them.
        return true;
    }

    @Override
    protected void onComplete(Context context) {
        super.onComplete(context);

        // A null response means nothing was parsed, so the preferences stay unchanged and no event
        // is posted.
        if(response != null){
            AppPreferences prefs = AppPreferences.getInstance(context);

            prefs.setLastBannerDayOfYear();
            prefs.setDailyBannerIndex(dailyIndex + 1);
            prefs.setLastBannerSeenId(response.bannerId);

            EventBusExt.getDefault().post(new BannerLoadedEvent(response));
        }
    }

    /**
     * Serializable so it can travel inside BannerLoadedEvent; banner and button take their JSON
     * keys from the field names, while the other fields map to snake_case keys.
     */
    public static class BannerResponse implements Serializable
    {
        public String banner;
        public String button;
        @SerializedName("banner_id")
        public int bannerId;
        @SerializedName("crowd_id")
        public int crowdId;
        @SerializedName("challenge_id")
        public int challengeId;
        @SerializedName("pegged_banner")
        public String peggedBanner;
        @SerializedName("pegged_banner_button")
        public String peggedBannerButton;
        @SerializedName("direct_url")
        public String directUrl;
        @SerializedName("pegged_banner_direct_url")
        public String peggedBannerDirectUrl;
    }
}
