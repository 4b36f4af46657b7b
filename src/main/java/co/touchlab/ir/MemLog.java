/*
 * Keeps a record of recent log calls for issue reports in one static instance. Every level method
 * funnels into the synchronized add, which stamps the time, appends any stack trace and drops the
 * oldest entries past the cap. toString reads the same buffer under the same lock. Only ua skips
 * android.util.Log. After disableLog, add returns at once, but the android.util.Log calls still
 * happen.
 */
package co.touchlab.ir;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * In-memory log attached to issue reports: a bounded buffer of "time level tag: msg" lines, oldest
 * dropped first. The d/e/i/v/w calls also go to android.util.Log. disableLog stops recording and
 * clears the buffer.
 */
public class MemLog {
    /**
     * Cap on stored entries. An entry with a stack trace counts as one even though it spans many
     * text lines.
     */
    private static final int MAX_LINES = 500;
    private static final MemLog INSTANCE = new MemLog();

    private final LinkedList<String> lines = new LinkedList<String>();
    /**
     * Used only inside the synchronized add, since one SimpleDateFormat must not be used by two
     * threads at once.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Nothing sets this back to true, so disableLog lasts for the life of the process.
     */
    private boolean enabled = true;

    private MemLog() {
    }

    public static MemLog getInstance() {
        return INSTANCE;
    }

    public static void disableLog() {
        // Holds the same monitor as add and toString, so a concurrent add cannot put a line in
        // after the clear.
        synchronized(INSTANCE) {
            INSTANCE.enabled = false;
            INSTANCE.lines.clear();
        }
    }

    /**
     * A user action: recorded only, under level "UA".
     */
    public static void ua(String tag, String msg) {
        INSTANCE.add("UA", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
        INSTANCE.add("D", tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        INSTANCE.add("E", tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
        INSTANCE.add("I", tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(tag, msg, tr);
        INSTANCE.add("V", tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, Throwable tr) {
        // Uses an empty message so the entry still carries the tag and the stack trace.
        w(tag, "", tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        INSTANCE.add("W", tag, msg, tr);
    }

    private synchronized void add(String level, String tag, String msg, Throwable tr) {
        if(!enabled) {
            return;
        }
        // Gives "MM-dd HH:mm:ss.SSS LEVEL tag: msg"; a null msg is appended as the text null.
        StringBuilder line = new StringBuilder(timeFormat.format(new Date()))
                .append(' ').append(level).append(' ').append(tag).append(": ").append(msg);
        if(tr != null) {
            line.append('\n').append(Log.getStackTraceString(tr));
        }
        lines.add(line.toString());
        // Each add grows the list by one, so at most one entry goes per call; the 501st entry
        // drops the oldest.
        while(lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }

    /**
     * The whole buffer, one entry per line, oldest first.
     */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for(String line : lines) {
            // Every entry, the last included, ends with a newline. An empty buffer gives an empty
            // string.
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
