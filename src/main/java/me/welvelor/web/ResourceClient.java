/*
 * Crosswalk resource client that lets the host plug in its own XWalkResourceClient while keeping
 * the bridge script injected. Most callbacks forward to the user client first, if one is set, and
 * then run the default behaviour. Callbacks that return a value (URL override, request
 * interception, response creation) return the user client's answer instead of the default.
 * onLoadStarted always injects the bridge script first, while onReceivedSslError and
 * onLoadFinished only forward and never reach the default.
 */
package me.welvelor.web;

import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;

import java.io.InputStream;
import java.util.Map;

import me.welvelor.support.utils.LogUtil;
import me.welvelor.web.utils.BridgeUtil;

import org.xwalk.core.ClientCertRequest;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

class ResourceClient extends XWalkResourceClient {
    private static final String TAG = "ResourceClient";
    /**
     * Optional delegate set through HekrXWalkView.setUserResourceClient; null means default
     * behaviour only.
     */
    private XWalkResourceClient mUserResourceClient;

    ResourceClient(XWalkView view) {
        super(view);
    }

    void setUserResourceClient(XWalkResourceClient client) {
        this.mUserResourceClient = client;
    }

    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        // When a user client is set, its decision is final and the URL is not logged.
        if (mUserResourceClient != null) {
            return mUserResourceClient.shouldOverrideUrlLoading(view, url);
        }
        Log.i(TAG, "WebViewJavascriptBridge:shouldOverrideUrlLoading:URL:" + url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        // Same rule as URL overrides: the user client's response, even null, replaces the default
        // interception.
        if (mUserResourceClient != null) {
            return mUserResourceClient.shouldInterceptLoadRequest(view, request);
        }
        Log.i(TAG, "WebViewJavascriptBridge:shouldInterceptRequest:URL:" + request.getUrl());
        return super.shouldInterceptLoadRequest(view, request);
    }

    @Override
    public void onLoadStarted(XWalkView view, String url) {
        // Runs before the user client hears about the load, on every load start, so each new
        // document gets the bridge script.
        loadWebViewJavascriptBridgeJs(view);
        if (mUserResourceClient != null) {
            mUserResourceClient.onLoadStarted(view, url);
        }
        super.onLoadStarted(view, url);
    }

    @Override
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        // super is not called, so the response to the certificate error rests with the user client
        // alone.
        if (mUserResourceClient != null) {
            mUserResourceClient.onReceivedSslError(view, callback, error);
        }
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
        // Unlike most callbacks here, the default onLoadFinished is not run after forwarding.
        LogUtil.d(TAG, "onLoadFinished");
        if (mUserResourceClient != null) {
            mUserResourceClient.onLoadFinished(view, url);
        }
    }

    @Override
    public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
        // Pattern for the remaining notifications: the user client sees each event first, then the
        // default handling runs.
        if (mUserResourceClient != null) {
            mUserResourceClient.onDocumentLoadedInFrame(view, frameId);
        }
        super.onDocumentLoadedInFrame(view, frameId);
    }

    @Override
    public void onProgressChanged(XWalkView view, int progressInPercent) {
        if (mUserResourceClient != null) {
            mUserResourceClient.onProgressChanged(view, progressInPercent);
        }
        super.onProgressChanged(view, progressInPercent);
    }

    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
        if (mUserResourceClient != null) {
            mUserResourceClient.onReceivedLoadError(view, errorCode, description, failingUrl);
        }
        super.onReceivedLoadError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request) {
        if (mUserResourceClient != null) {
            mUserResourceClient.onReceivedClientCertRequest(view, request);
        }
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response) {
        if (mUserResourceClient != null) {
            mUserResourceClient.onReceivedResponseHeaders(view, request, response);
        }
        super.onReceivedResponseHeaders(view, request, response);
    }

    @Override
    public void doUpdateVisitedHistory(XWalkView view, String url, boolean isReload) {
        if (mUserResourceClient != null) {
            mUserResourceClient.doUpdateVisitedHistory(view, url, isReload);
        }
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        if (mUserResourceClient != null) {
            mUserResourceClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        // Both overloads hand response construction to the user client when one is set.
        if (mUserResourceClient != null) {
            return mUserResourceClient.createXWalkWebResourceResponse(mimeType, encoding, data);
        }
        return super.createXWalkWebResourceResponse(mimeType, encoding, data);
    }

    @Override
    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data,
                                                                   int statusCode, String reasonPhrase, Map<String, String> responseHeaders) {
        if (mUserResourceClient != null) {
            return mUserResourceClient.createXWalkWebResourceResponse(mimeType, encoding, data, statusCode, reasonPhrase, responseHeaders);
        }
        return super.createXWalkWebResourceResponse(mimeType, encoding, data, statusCode, reasonPhrase, responseHeaders);
    }

    /**
     * Reads the raw resource webviewjavascriptdirect into a string and runs it in the current
     * page. From KitKat on it uses evaluateJavascript, whose callback only logs; older versions
     * load it as a javascript: URL.
     */
    private void loadWebViewJavascriptBridgeJs(XWalkView view) {
        String js = BridgeUtil.convertStreamToString(view.getContext().getResources().
                openRawResource(R.raw.webviewjavascriptdirect));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.v(TAG, "On js embedding enabled");
                }
            });
        } else {
            view.loadUrl("javascript:" + js);
        }
    }
}
