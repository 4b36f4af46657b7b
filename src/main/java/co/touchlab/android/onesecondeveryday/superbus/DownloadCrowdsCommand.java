/*
 * Loads crowd and challenge data as a queued persisted task. Before the first successful sync, it
 * seeds the tables from a JSON file bundled in the app's raw resources, then fetches current data
 * through DataHelper. On completion it records that a sync happened and broadcasts that the crowd
 * and challenge tables changed.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.network.CrowdsHelper;
import co.touchlab.android.onesecondeveryday.network.DataHelper;
import co.touchlab.android.onesecondeveryday.ui.BroadcastSender;
import co.touchlab.android.threading.errorcontrol.SoftException;
import co.touchlab.android.threading.tasks.persisted.PersistedTask;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class DownloadCrowdsCommand extends PersistedTask {
    /**
     * Set once this instance has loaded the bundled data, so a rerun of the same task object does
     * not load it again.
     */
    boolean loadTempFile = false;

    public DownloadCrowdsCommand()
    {
        // Sets the queue priority; how this number ranks against other tasks is decided by
        // PersistedTask.
        setPriority(15);
    }

    @Override
    public String logSummary()
    {
        return "DownloadCrowdsCommand";
    }

    @Override
    public boolean same(PersistedTask command)
    {
        // Any two DownloadCrowdsCommand instances count as the same task.
        return command instanceof DownloadCrowdsCommand;
    }

    @Override
    protected void run(Context context) throws SoftException, Throwable
    {
        if(!AppPreferences.getInstance(context).getCrowdsSync() && !loadTempFile)
        {
            //Before the first sync, load the bundled raw data once
            loadTempFile = true;
            loadDataFromRaw(context);
        }

        DataHelper.loadCrowdsData(context);
    }

    @Override
    protected boolean handleError(Context context, Throwable error)
    {
        Crashlytics.logException(error);
        return true;
    }

    @Override
    public void onComplete(Context context) {
        super.onComplete(context);
        // Once this flag is set, later runs skip the bundled file.
        AppPreferences.getInstance(context).setCrowdsSync(true);
        BroadcastSender.makeCrowdTableBroadcast(context);
        BroadcastSender.makeChallengeTableBroadcast(context);
    }

    private void loadDataFromRaw(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            IOUtils.copy(inputStream, outputStream);
            inputStream.close();
            outputStream.flush();
            // Reads the whole resource into memory and decodes it with the platform default
            // charset before parsing it as JSON.
            JSONObject jObject = new JSONObject(outputStream.toString());

            CrowdsHelper.loadCrowds(context, jObject);
        } catch (Exception e) {
            // A read or parse failure leaves run as a RuntimeException, so loadCrowdsData is not
            // reached.
            throw new RuntimeException(e);
        }
    }
}
