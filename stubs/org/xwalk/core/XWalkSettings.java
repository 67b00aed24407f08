// Stand-in for the Crosswalk per-view settings: forwards to the hosted WebView's settings.
package org.xwalk.core;

import android.webkit.WebSettings;

public class XWalkSettings {
    public static final int LOAD_DEFAULT = WebSettings.LOAD_DEFAULT;
    public static final int LOAD_NO_CACHE = WebSettings.LOAD_NO_CACHE;

    private final WebSettings mSettings;

    XWalkSettings(WebSettings settings) {
        mSettings = settings;
    }

    public void setCacheMode(int mode) {
        mSettings.setCacheMode(mode);
    }
}
