// Stands in for the device-cloud SDK: set-up (context, page config), test-site switch.
package me.welvelor.sdk;

import android.content.Context;

public class HekrSDK {
    private static Context sContext;
    private static String sConfig;

    public static void init(Context context, String config) {
        sContext = context.getApplicationContext();
        sConfig = config;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getConfig() {
        return sConfig;
    }

    public static void setTestSite(boolean testSite) {
        Constants.setTestSite(testSite);
    }

    public static boolean isTestSite() {
        return Constants.isTestSite();
    }
}
