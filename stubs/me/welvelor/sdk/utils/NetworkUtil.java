// Stands in for the device-cloud SDK: the platform's current network.
package me.welvelor.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.welvelor.sdk.monitor.NetType;

public class NetworkUtil {
    public static NetType getConnectedType(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetType.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NetType.MOBILE;
        }
        return NetType.OTHER;
    }
}
