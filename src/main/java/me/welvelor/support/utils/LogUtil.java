/*
 * Wraps android.util.Log so that each level method (v, d, i, w, e) writes only while one shared
 * static flag is on. Callers use these static methods in place of Log. The flag starts true, so
 * logging is on until a caller turns it off.
 */
package me.welvelor.support.utils;

import android.util.Log;

public class LogUtil {
    /**
     * Static, so one setting governs every caller in the process, and every level method reads it
     * on each call.
     */
    private static boolean isDebug = true;

    /**
     * 一次disable不能再enable
     */
    public static void setDebugEnable(boolean enable) {
        // Example: setDebugEnable(false) sets the flag false, and a later setDebugEnable(true)
        // finds the guard false and leaves it false.
        if (isDebug) isDebug = enable;
    }

    public static boolean getDebugEnable() {
        return isDebug;
    }

    public static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }
}
