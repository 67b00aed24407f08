package org.videolan.vlc.util;

/**
 * Every method is a no-op, so log calls cost only argument evaluation.
 */
public class LogUtils {

    /**
     * Unused by either method, so changing it has no effect.
     */
    private final static boolean debug = false;

    // Logging is disabled; these calls do nothing.
    public static void i(String tag, String msg) {
    }

    public static void i(String msg) {
    }

}
