/*
 * Thin wrappers over android.util.Log that tag every message with this class's name. The
 * one-argument log writes at info level; every other method writes at error level.
 */
package co.touchlab.ir.util;

import android.util.Log;

public class InternalLog {

    public static void log(String s){
        Log.i(InternalLog.class.getName(), s);
    }

    public static void log(String s, Exception e){
        Log.e(InternalLog.class.getName(), s, e);
    }

    public static void logException(String s, Exception e){
        Log.e(InternalLog.class.getName(), s, e);
    }

    public static void logException(Exception e){
        Log.e(InternalLog.class.getName(), "", e);
    }

    public static void loge(String s){
        Log.e(InternalLog.class.getName(), s);
    }
}
