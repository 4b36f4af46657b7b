/*
 * Keeps per-install client state in a private SharedPreferences file: a generated device id, plus
 * a mode and a version status stored under keys that include the app's versionCode. Mode and
 * status are read from preferences once and cached in static fields. The setters write to
 * preferences and then update the cache, so later reads in the same process never go back to
 * storage. AppSettings is also held here as a lazily built singleton.
 */
package co.touchlab.ir.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.UUID;

public class Prefs {
    public static final String TT_CLIENT_PROPS = "__TT_CLIENT_PROPS";
    public static final String KEY_DEVICEID = "DEVICEID";
    public static final String KEY_MODE = "MODE_";
    public static final String KEY_VERSION_STATUS = "VERSION_STATUS_";

    public static enum VersionStatus {
        Internal,
        Alpha,
        Beta,
        PublicBeta,
        Production;

    }

    public static enum Mode {
        None,
        Active,
        Hold
    }

    private static VersionStatus versionStatus;
    private static Mode mode;
    private static AppSettings appSettings;

    /**
     * The first caller's context builds the instance; contexts passed by later callers are
     * ignored.
     */
    public static synchronized AppSettings getAppSettings(Context context){
        if(appSettings == null)
            appSettings = new AppSettings(context);

        return appSettings;
    }

    private static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(TT_CLIENT_PROPS, Context.MODE_PRIVATE);
    }

    public static String getDeviceId(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String store = prefs.getString(KEY_DEVICEID, null);
        // On the first call a random UUID is generated and committed, so later calls and restarts
        // return the same id.
        if(store == null){
            UUID deviceUUID = UUID.randomUUID();
            store = deviceUUID.toString();
            prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_DEVICEID, store);
            editor.commit();
        }

        return store;
    }

    public static boolean isModeActive(Context context){
        return getMode(context) == Mode.Active;
    }

    public static synchronized Mode getMode(Context context) {
        if(mode == null){
            SharedPreferences prefs = getPrefs(context);
            // Keys include versionCode, e.g. "MODE_12" for version 12, so each new app version
            // starts again from the Active default.
            String modeName = prefs.getString(makeModeKey(findMyVersion(context)), Mode.Active.name());
            mode = Mode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * modeName must match a Mode constant name exactly, e.g. "Hold".
     */
    public static synchronized void setModeValue(Context context, String modeName) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(makeModeKey(findMyVersion(context)), modeName);
        editor.commit();
        // The cache is set after the commit, so the next getMode returns this value without
        // rereading preferences.
        mode = Mode.valueOf(modeName);
    }

    public static synchronized VersionStatus getVersionStatus(Context context) {
        if(versionStatus == null){
            SharedPreferences prefs = getPrefs(context);
            // Defaults to Beta when this version has no stored status, under a key such as
            // "VERSION_STATUS_12".
            String statusName = prefs.getString(makeVersionStatusKey(findMyVersion(context)), VersionStatus.Beta.name());
            versionStatus = VersionStatus.valueOf(statusName);
        }

        return versionStatus;
    }

    public static synchronized void setVersionStatusValue(Context context, String status) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(makeVersionStatusKey(findMyVersion(context)), status);
        editor.commit();
        versionStatus = VersionStatus.valueOf(status);
    }

    /**
     * Uses versionCode from the package info to scope the mode and status keys.
     */
    private static int findMyVersion(Context context) {
        PackageInfo packageInfo = PackageUtils.loadPackageInfo(context);
        return packageInfo.versionCode;
    }

    private static String makeVersionStatusKey(int version) {
        return KEY_VERSION_STATUS +version;

    }

    private static String makeModeKey(int version) {
        return KEY_MODE +version;

    }
}
