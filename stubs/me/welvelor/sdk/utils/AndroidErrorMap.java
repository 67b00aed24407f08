// Stands in for the device-cloud SDK: messages of its error codes.
package me.welvelor.sdk.utils;

import java.util.HashMap;
import java.util.Map;

public class AndroidErrorMap {
    public static final Map<Integer, String> errMap = new HashMap<>();

    static {
        errMap.put(30001, "Page failed to load");
    }
}
