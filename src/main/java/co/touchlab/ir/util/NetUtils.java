package co.touchlab.ir.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {
    public static final String MESSAGE_URL = "http://messages.example";
    public static final String UPLOAD_DATA_URL = "http://upload.example";
    /**
     * Check to see if we are currently online
     *
     * @param context context
     * @return boolean
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
}
