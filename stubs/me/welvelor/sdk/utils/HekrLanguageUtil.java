// Stands in for the device-cloud SDK: the language the app is shown in.
package me.welvelor.sdk.utils;

import android.content.Context;

public class HekrLanguageUtil {
    public static String getLanguageTag(Context context) {
        return context.getResources().getConfiguration().locale.toLanguageTag();
    }
}
