/*
 * Network helpers: endpoint URLs that the ir.message.url and ir.upload.url system properties can
 * override, read once at class load, and a connectivity check.
 */
package co.touchlab.ir.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {
    public static final String MESSAGE_URL = System.getProperty("ir.message.url", "http://127.0.0.1:8765");
    public static final String UPLOAD_DATA_URL = System.getProperty("ir.upload.url", "http://127.0.0.1:8765/irupload");
    /**
     * Check to see if we are currently online
     *
     * @param context context
     * @return boolean
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline. A network that is still
        // connecting already counts as online.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
}
