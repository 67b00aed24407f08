/*
 * Collects the app label, package name, versionName and versionCode into a JSON object and returns
 * its text.
 */
package me.welvelor.web.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import me.welvelor.support.utils.LogUtil;

public class GetAppInfo {
    private static final String TAG = GetAppInfo.class.getSimpleName();

    /**
     * The app's name, package, version name and version code as JSON text.
     */
    public String getInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // loadLabel returns a CharSequence, and String.valueOf turns it into plain text.
            jsonObject.put("appName", String.valueOf(context.getApplicationInfo().loadLabel(packageManager)));
            jsonObject.put("packageName", packageInfo.packageName);
            jsonObject.put("versionName", packageInfo.versionName);
            // versionCode is the int field, so it is stored as a JSON number.
            jsonObject.put("versionCode", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            // On failure the fields put so far remain, so the result may be partial or just {}.
            LogUtil.e(TAG, "Get app info failed: " + e.getMessage());
        }
        return jsonObject.toString();
    }
}
