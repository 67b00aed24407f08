/*
 * Gives the first configured locale as a BCP 47 tag, reading getLocales on API 24 and later and
 * the older locale field before that.
 */
package me.welvelor.web.utils;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class LocaleUtil {

    public static String getLanguageTag(Context context) {
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale;
        return locale.toLanguageTag();
    }
}
