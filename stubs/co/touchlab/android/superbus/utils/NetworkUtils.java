/*
 * Stand-in for the maker's superbus library (co.touchlab.android.superbus.utils.NetworkUtils): only the types and
 * members its (unreached) callers use, so those classes compile.
 */
package co.touchlab.android.superbus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
    public static boolean isOnline(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
