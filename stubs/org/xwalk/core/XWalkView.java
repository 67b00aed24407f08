// Stand-in for the Crosswalk web view: a FrameLayout hosting an android.webkit.WebView whose events go to the XWalk clients.
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
    public static final int RELOAD_NORMAL = 0;

    private final WebView mWebView;
    private final XWalkSettings mSettings;
    private XWalkResourceClient mResourceClient;
    private XWalkUIClient mUIClient;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebView(context);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSettings = new XWalkSettings(mWebView.getSettings());
        mResourceClient = new XWalkResourceClient(this);
        mUIClient = new XWalkUIClient(this);
        mWebView.setWebViewClient(new ViewClient());
        mWebView.setWebChromeClient(new ChromeClient());
    }

    public void loadUrl(String url) {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(XWalkPreferences.getValue(XWalkPreferences.ENABLE_JAVASCRIPT));
        settings.setAllowUniversalAccessFromFileURLs(
                XWalkPreferences.getValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE));
        WebView.setWebContentsDebuggingEnabled(XWalkPreferences.getValue(XWalkPreferences.REMOTE_DEBUGGING));
        if (url != null && url.startsWith("javascript:")) {
            // Like the renderer, a javascript: URL runs in the page and leaves its URL as it is.
            mWebView.evaluateJavascript(url.substring("javascript:".length()), null);
        } else {
            mWebView.loadUrl(url);
        }
    }

    /**
     * The mode is ignored, so every call is a plain WebView reload, unlike Crosswalk, where
     * RELOAD_IGNORE_CACHE bypasses the cache.
     */
    public void reload(int mode) {
        mWebView.reload();
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback);
    }

    /**
     * Passed to the platform WebView, which for apps targeting recent API levels exposes only
     * methods marked with android.webkit.JavascriptInterface. Methods marked only with this
     * package's JavascriptInterface therefore stay hidden from the page, unlike in Crosswalk.
     */
    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void clearCache(boolean includeDiskFiles) {
        mWebView.clearCache(includeDiskFiles);
    }

    public void onDestroy() {
        mWebView.destroy();
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        super.setHorizontalScrollBarEnabled(enabled);
        if (mWebView != null) {
            mWebView.setHorizontalScrollBarEnabled(enabled);
        }
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        super.setVerticalScrollBarEnabled(enabled);
        if (mWebView != null) {
            mWebView.setVerticalScrollBarEnabled(enabled);
        }
    }

    private class ViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mResourceClient.onLoadStarted(XWalkView.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mResourceClient.onLoadFinished(XWalkView.this, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mResourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return mResourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
            XWalkWebResourceResponse response = mResourceClient.shouldInterceptLoadRequest(XWalkView.this,
                    new XWalkWebResourceRequest() {
                        @Override
                        public Uri getUrl() {
                            return request.getUrl();
                        }
                    });
            return response != null ? response.toWebResourceResponse() : null;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            mResourceClient.doUpdateVisitedHistory(XWalkView.this, url, isReload);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            mResourceClient.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean proceed) {
                    if (proceed) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }
            }, error);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, final android.webkit.ClientCertRequest request) {
            mResourceClient.onReceivedClientCertRequest(XWalkView.this, new ClientCertRequest() {
                @Override
                public void cancel() {
                    request.cancel();
                }
            });
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            mResourceClient.onReceivedHttpAuthRequest(XWalkView.this, new XWalkHttpAuthHandler() {
                @Override
                public void cancel() {
                    handler.cancel();
                }
            }, host, realm);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mResourceClient.onProgressChanged(XWalkView.this, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            ConsoleMessage.MessageLevel level = message.messageLevel();
            XWalkUIClient.ConsoleMessageType type = level == ConsoleMessage.MessageLevel.TIP
                    ? XWalkUIClient.ConsoleMessageType.INFO : XWalkUIClient.ConsoleMessageType.valueOf(level.name());
            return mUIClient.onConsoleMessage(XWalkView.this, message.message(), message.lineNumber(),
                    message.sourceId(), type);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return mUIClient.onJsAlert(XWalkView.this, url, message, new XWalkJavascriptResult() {
                @Override
                public void cancel() {
                    result.cancel();
                }
            });
        }

        @Override
        public void onCloseWindow(WebView window) {
            mUIClient.onJavascriptCloseWindow(XWalkView.this);
        }
    }
}
