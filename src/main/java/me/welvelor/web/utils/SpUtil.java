/*
 * Stores and reads strings in one private SharedPreferences file. apply writes in the background,
 * and a missing key reads as an empty string.
 */
package me.welvelor.web.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    private static final String NAME = "web_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }
}
