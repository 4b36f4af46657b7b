/*
 * Looks up the calling app's own PackageInfo with no extra flags. If the package manager does not
 * know the package name, the exception is logged and null is returned, so callers must handle
 * null.
 */
package co.touchlab.ir.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static PackageInfo loadPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            InternalLog.logException(e);
            InternalLog.log("Failed sending report");
            return null;
        }

        return packageInfo;
    }

}
