/*
 * Checks an app-op permission only on MIUI. It returns true on other ROMs, below API 23, or when
 * AppOpsManager is unavailable, so only a non-allowed mode on MIUI gives false.
 */
package me.welvelor.cos.location;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

public class PermissionsUtil {

    public static boolean isMiuiPermissionGranted(Context context, String permission){
        if (!RomUtil.isMiui()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (null != manager) {
                // permission must be an app-op name as checkOp expects. Any mode other than
                // MODE_ALLOWED counts as not granted.
                int result = manager.checkOp(permission, Binder.getCallingUid(), context.getPackageName());
                return result == AppOpsManager.MODE_ALLOWED;
            }
        }
        return true;
    }
}
