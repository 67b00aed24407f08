// Stands in for the device-cloud SDK: this installation's id, made once and kept.
package me.welvelor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppIdUtil {
    private static final String PREFS = "sdk_app";
    private static final String KEY_APP_ID = "app_id";

    public static synchronized String getAppId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String appId = prefs.getString(KEY_APP_ID, null);
        if (appId == null) {
            appId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_APP_ID, appId).apply();
        }
        return appId;
    }
}
