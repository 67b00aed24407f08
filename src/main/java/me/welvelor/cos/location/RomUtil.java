/*
 * Tells whether Build.MANUFACTURER equals the fixed maker name, ignoring case.
 */
package me.welvelor.cos.location;

import android.os.Build;

public class RomUtil {

    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
