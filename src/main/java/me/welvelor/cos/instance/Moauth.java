/*
 * Keeps the sign-in settings as one static JSONObject that init replaces and getQQAppId reads.
 */
package me.welvelor.cos.instance;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import me.welvelor.support.utils.LogUtil;

/**
 * Keeps the sign-in settings the page sends with initSDK, e.g. {"qqAppId": "..."}.
 */
public class Moauth {

    private static final String TAG = Moauth.class.getSimpleName();
    private static JSONObject mSettings = new JSONObject();

    public static void init(Context context, String settings) {
        try {
            mSettings = new JSONObject(settings);
        } catch (JSONException e) {
            // On text that is not JSON the earlier settings stay in place; before any good init
            // they are an empty object.
            LogUtil.e(TAG, "Sign-in settings are not JSON: " + settings);
        }
    }

    public static String getQQAppId() {
        // optString returns a default rather than throwing when the key is missing.
        return mSettings.optString("qqAppId");
    }
}
