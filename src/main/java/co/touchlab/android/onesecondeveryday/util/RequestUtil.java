/*
 * Fetches a migration message over HTTP and turns its JSON body into a MigrationMessage.
 * requestMigrationMessage picks the URL and parses the result. executeGet opens a GET connection
 * and passes it to readInputStreamToString, which reads the whole body as UTF-8. Request and parse
 * failures are logged and come back as null.
 */
package co.touchlab.android.onesecondeveryday.util;

import android.util.Log;

import co.touchlab.android.onesecondeveryday.migration.MigrationMessage;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestUtil {

    private static final String TAG = RequestUtil.class.getName();

    public static MigrationMessage requestMigrationMessage()
    {

        // When the system property "migration.message.url" is set, it replaces the built-in local
        // URL.
        String defaultPromoJson = executeGet(System.getProperty("migration.message.url", "http://127.0.0.1:8765/v1/android-migration-message.json"));
        MigrationMessage migrationMessage = null;
        if(defaultPromoJson != null) {
            Gson gson = new Gson();
            try {
                migrationMessage = gson.fromJson(defaultPromoJson, MigrationMessage.class);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing promotional JSON:", e);
                // A malformed body gives null, the same as a failed request, so callers need only
                // one null check.
                migrationMessage = null;
            }
        }

        return migrationMessage;

    }

    private static String executeGet(String inputUrl)
    {
        HttpURLConnection urlConnection = null;
        String returnValue = null;
        try {
            URL url = new URL(inputUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            returnValue = readInputStreamToString(urlConnection);

        } catch (Exception e) {
            Log.e(TAG, "Error executing get response for URL:" + inputUrl, e);
        } finally {
            // Disconnecting in finally closes the connection even when opening or reading throws.
            if(urlConnection != null)
                urlConnection.disconnect();
        }

        return returnValue;
    }

    private static String readInputStreamToString(HttpURLConnection con) throws IOException {
        String result = null;
        try (InputStream is = con.getInputStream()) {
            result = CharStreams.toString(new InputStreamReader(
                    is, Charsets.UTF_8));
        }

        return result;
    }

}
