// Stands in for the device-cloud SDK: set-up (context), test-site switch.
package me.welvelor.sdk;

import android.content.Context;

public class HekrSDK {
    private static Context mContext;

    public static void init(Context context, String config) {
        mContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setTestSite(boolean testSite) {
        Constants.setTestSite(testSite);
    }

    public static boolean isTestSite() {
        return Constants.isTestSite();
    }
}
