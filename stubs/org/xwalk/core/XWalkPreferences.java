// Stand-in for the Crosswalk global preferences: named switches that every XWalkView applies when it loads.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String ENABLE_JAVASCRIPT = "enable-javascript";
    public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";

    private static final Map<String, Boolean> mValues = new HashMap<>();

    static {
        mValues.put(ENABLE_JAVASCRIPT, true);
    }

    public static synchronized void setValue(String key, boolean enabled) {
        mValues.put(key, enabled);
    }

    /**
     * Unknown keys give false here and setValue stores them; Crosswalk throws a RuntimeException.
     */
    public static synchronized boolean getValue(String key) {
        Boolean value = mValues.get(key);
        return value != null && value;
    }
}
