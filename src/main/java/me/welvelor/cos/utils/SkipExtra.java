/*
 * String key constants, each value identical to its field name.
 */
package me.welvelor.cos.utils;

public class SkipExtra {
    public static final String EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL";

    public static final String EXTRA_WEB_URL = "EXTRA_WEB_URL";
    public static final String EXTRA_WEB_TITLE = "EXTRA_WEB_TITLE";
}
