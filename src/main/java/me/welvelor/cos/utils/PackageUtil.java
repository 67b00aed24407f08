/*
 * Asks the PackageManager two things: the app's own versionCode, or 0 when its package info cannot
 * be found, and whether the QQ client package is installed.
 */
package me.welvelor.cos.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isQQClientAvailable(Context context) {
        try {
            // Only whether the lookup throws matters; the returned info is discarded.
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
