package co.touchlab.android.onesecondeveryday.log;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.util.OseLogger;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's log, tagged with the caller's class name. Debug and info lines go to logcat;
 * warnings and errors go through OseLogger (logcat, plus the sync debug file while one is open)
 * and become Crashlytics breadcrumbs, and an error's Throwable is reported to Crashlytics. User
 * actions are breadcrumbs too. Analytics events go to the application's Google Analytics tracker
 * unless the user turned tracking off on the privacy screen.
 */
public class TouchlabLog
{
    private static final String LOG_QUEUE = "logqueue";

    private TouchlabLog()
    {
    }

    public static void d(Class<?> cls, String message)
    {
        log(Log.DEBUG, cls, message, null);
    }

    public static void i(Class<?> cls, String message)
    {
        log(Log.INFO, cls, message, null);
    }

    public static void w(Class<?> cls, String message)
    {
        log(Log.WARN, cls, message, null);
    }

    public static void w(Class<?> cls, String message, Throwable t)
    {
        log(Log.WARN, cls, message, t);
    }

    public static void e(Class<?> cls, String message)
    {
        log(Log.ERROR, cls, message, null);
    }

    public static void e(Class<?> cls, String message, Throwable t)
    {
        log(Log.ERROR, cls, message, t);
        if (t != null)
        {
            Crashlytics.logException(t);
        }
    }

    public static void e(Class<?> cls, Throwable t)
    {
        e(cls, String.valueOf(t), t);
    }

    /**
     * A user action, kept as a breadcrumb for crash reports.
     */
    public static void ua(Class<?> cls, String message)
    {
        String tag = tag(cls);
        Log.i(tag, "UA: " + message);
        Crashlytics.log("UA " + tag + ": " + message);
    }

    public static void sendAnalytics(Context context, String category, String action, String label, int value)
    {
        sendAnalytics(context, category, action, label, Long.valueOf(value));
    }

    /**
     * One analytics event; label and value may be null.
     */
    public static void sendAnalytics(Context context, String category, String action, String label, Long value)
    {
        d(TouchlabLog.class, "Analytics " + category + "/" + action + "/" + label + "/" + value);
        if (!isTrackingEnabled(context) || !(context.getApplicationContext() instanceof OseApplication))
        {
            return;
        }
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null)
        {
            event.setLabel(label);
        }
        if (value != null)
        {
            event.setValue(value);
        }
        OseApplication.getApplication(context).getDefaultTracker().send(event.build());
    }

    /**
     * False until the user allows usage data on the privacy screen, as for Flurry.
     */
    public static boolean isTrackingEnabled(Context context)
    {
        return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(AppPreferences.PREF_DISABLE_TRACKING, true);
    }

    /**
     * Uploads the given lines as one log, like RemoteLog.sendLog does with its buffer.
     */
    public static void sendCustomLog(Context context, List<String> lines, Class<?> cls)
    {
        List<String> log = new ArrayList<String>(lines.size() + 1);
        log.add("Log of " + tag(cls));
        log.addAll(lines);
        String key = AppPreferences.getInstance(context).getUserAppId();
        TaskQueue.loadQueue(context, LOG_QUEUE).execute(new PrepAndSendLogTask(log, key));
    }

    /**
     * The stack trace of t as text.
     */
    public static String pullStackTrace(Throwable t)
    {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static void log(int priority, Class<?> cls, String message, Throwable t)
    {
        String tag = tag(cls);
        String text = t == null ? message : message + "\n" + pullStackTrace(t);
        if (priority < Log.WARN)
        {
            Log.println(priority, tag, text);
            return;
        }
        OseLogger.logMessage(tag, text);
        Crashlytics.log(tag + ": " + message);
    }

    private static String tag(Class<?> cls)
    {
        return cls == null ? "OSE" : cls.getSimpleName();
    }
}
