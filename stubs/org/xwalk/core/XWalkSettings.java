// Stand-in for the Crosswalk per-view settings: forwards to the hosted WebView's settings.
package org.xwalk.core;

import android.webkit.WebSettings;

public class XWalkSettings {
    private final WebSettings mSettings;

    XWalkSettings(WebSettings settings) {
        mSettings = settings;
    }

    // Same values as WebSettings: -1 default, 1 cache else network, 2 no cache, 3 cache only.
    public void setCacheMode(int mode) {
        mSettings.setCacheMode(mode);
    }
}
