// Stand-in for the Crosswalk resource response: a page resource served by the app.
package org.xwalk.core;

import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.Map;

public class XWalkWebResourceResponse {
    private final WebResourceResponse mResponse;

    XWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        mResponse = new WebResourceResponse(mimeType, encoding, data);
    }

    XWalkWebResourceResponse(String mimeType, String encoding, InputStream data, int statusCode,
                             String reasonPhrase, Map<String, String> responseHeaders) {
        mResponse = new WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, data);
    }

    WebResourceResponse toWebResourceResponse() {
        return mResponse;
    }
}
