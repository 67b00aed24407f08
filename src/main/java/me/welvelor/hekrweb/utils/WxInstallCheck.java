/*
 * Reports whether a fixed package name is installed: getPackageInfo succeeds for it, or throws
 * NameNotFoundException when it is absent.
 */
package me.welvelor.hekrweb.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class WxInstallCheck {

    public static boolean isWeChatAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
