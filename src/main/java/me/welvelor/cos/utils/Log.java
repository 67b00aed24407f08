/*
 * Static logging front end whose level methods format a message from optional arguments and a
 * Throwable; the f-prefixed variants also hand the formatted text to a FileLog. That FileLog is
 * shared static state, created and started once by startFileLog. Until then the file path drops
 * messages and shareFile returns null. enableLog sets a single flag that gates both the plain path
 * and the file path.
 */
package me.welvelor.cos.utils;

import android.content.Context;

import java.io.File;

public final class Log {

    /**
     * Message, a newline, then the Throwable's stack trace.
     */
    private static final String LOG_FORMAT = "%1$s\n%2$s";
    private static FileLog fileLog;
    private static boolean isPrint = true;

    private Log() {
    }

    public static void startFileLog(Context context) {
        // Only the first call creates and starts the FileLog; later calls, even with another
        // Context, are ignored.
        if (null == fileLog) {
            fileLog = FileLog.getInstance(context);
            fileLog.start();
        }
    }

    public static void enableLog(boolean isPrint) {
        Log.isPrint = isPrint;
    }

    public static void v(String tag, String msg, Object... args) {
        log(android.util.Log.VERBOSE, null, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(android.util.Log.DEBUG, null, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(android.util.Log.INFO, null, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(android.util.Log.WARN, null, tag, msg, args);
    }

    public static void e(String tag, Throwable t) {
        log(android.util.Log.ERROR, t, tag, null);
    }

    public static void e(String tag, String msg, Object... args) {
        log(android.util.Log.ERROR, null, tag, msg, args);
    }

    public static void e(String tag, Throwable t, String msg, Object... args) {
        log(android.util.Log.ERROR, t, tag, msg, args);
    }

    public static void a(String tag, String msg, Object... args) {
        log(android.util.Log.ASSERT, null, tag, msg, args);
    }

    public static void fv(String tag, String msg, Object... args) {
        log(android.util.Log.VERBOSE, null, tag, msg, args);
        logFile(null, tag, msg, args);
    }

    public static void fd(String tag, String msg, Object... args) {
        log(android.util.Log.DEBUG, null, tag, msg, args);
        logFile(null, tag, msg, args);
    }

    public static void fi(String tag, String msg, Object... args) {
        log(android.util.Log.INFO, null, tag, msg, args);
        logFile(null, tag, msg, args);
    }

    public static void fw(String tag, String msg, Object... args) {
        log(android.util.Log.WARN, null, tag, msg, args);
        logFile(null, tag, msg, args);
    }

    public static void fe(String tag, Throwable t) {
        log(android.util.Log.ERROR, t, tag, null);
        logFile(t, tag, null);
    }

    public static void fe(String tag, String msg, Object... args) {
        log(android.util.Log.ERROR, null, tag, msg, args);
        logFile(null, tag, msg, args);
    }

    public static void fe(String tag, Throwable t, String msg, Object... args) {
        log(android.util.Log.ERROR, t, tag, msg, args);
        logFile(t, tag, msg, args);
    }

    public static void fa(String tag, String msg, Object... args) {
        log(android.util.Log.ASSERT, null, tag, msg, args);
        logFile(null, tag, msg, args);
    }

    private static void logFile(Throwable t, String tag, String msg, Object... args) {
        if (!isPrint) {
            return;
        }
        // Arguments trigger String.format; with none, msg is used verbatim, so a literal % in it
        // is not interpreted.
        if (args.length > 0) {
            msg = String.format(msg, args);
        }
        if (t != null) {
            // For fe(tag, t) msg is null, so the text becomes t.getMessage(), a newline and the
            // stack trace.
            if (msg == null) {
                msg = t.getMessage();
            }
            msg = String.format(LOG_FORMAT, msg, android.util.Log.getStackTraceString(t));
        }
        // Messages logged before startFileLog are formatted and then dropped.
        if (null != fileLog) {
            fileLog.log(msg);
        }
    }

    public static File shareFile(String path) {
        if (null != fileLog) {
            return fileLog.share(path);
        }
        return null;
    }

    /**
     * Applies the same argument and Throwable formatting as logFile.
     */
    private static void log(int priority, Throwable t, String tag, String msg, Object... args) {
        if (!isPrint) {
            return;
        }
        if (args.length > 0) {
            msg = String.format(msg, args);
        }
        if (t != null) {
            if (msg == null) {
                msg = t.getMessage();
            }
            msg = String.format(LOG_FORMAT, msg, android.util.Log.getStackTraceString(t));
        }
    }

    public static String toString(Object[] array) {
        // null gives "null" and an empty array a lone newline. Otherwise a row of asterisks comes
        // first, then one element per line, so [a, b] becomes the asterisks, a and b, each
        // followed by a newline.
        if (array == null) {
            return "null";
        }
        if (array.length == 0) {
            return "\n";
        }
        // length * 7 is only the initial capacity; the builder grows as needed.
        StringBuilder buf = new StringBuilder(array.length * 7);
        buf.append("**************************************").append("\n");
        buf.append(array[0]);
        for (int i = 1; i < array.length; i++) {
            buf.append("\n");
            buf.append(array[i]);
        }
        buf.append("\n");
        return buf.toString();
    }
}
