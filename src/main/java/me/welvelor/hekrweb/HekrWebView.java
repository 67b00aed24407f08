/*
 * A platform WebView with JavaScript turned on that exposes two bridge objects to the page under
 * separate names. The methods ending in 1 forward registration and calls to HekrWebBridge1, and
 * those ending in 2 forward them to HekrWebBridge2. It also keeps the ChromiumWebClient it was
 * made with and installs the user clients it is given.
 */
package me.welvelor.hekrweb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

@SuppressLint("ViewConstructor")
class HekrWebView extends WebView implements IWebView {

    private static final String JAVASCRIPT_INTERFACE_DIRECT_NAME = "_Matrix";
    private static final String JAVASCRIPT_INTERFACE_BRIDGE_NAME = "_WebViewJavascriptBridge";
    private HekrWebBridge1 mBridge1;
    private HekrWebBridge2 mBridge2;
    private ChromiumWebClient mChromiumWebClient;

    @SuppressLint("SetJavaScriptEnabled")
    HekrWebView(Context context, ChromiumWebClient client) {
        super(context);
        mChromiumWebClient = client;
        // With a null default handler, HekrWebBridge1 logs and drops any page message that has no
        // handlerName.
        mBridge1 = new HekrWebBridge1(context, this, null);
        mBridge2 = new HekrWebBridge2(context, this, null);
        getSettings().setJavaScriptEnabled(true);
        // Injected objects reach the page only from its next load, so they are added here in the
        // constructor, before any URL is loaded.
        addJavascriptInterface(mBridge1, JAVASCRIPT_INTERFACE_BRIDGE_NAME);
        addJavascriptInterface(mBridge2, JAVASCRIPT_INTERFACE_DIRECT_NAME);
    }

    @Override
    public ChromiumWebClient getHekrWebClient() {
        return mChromiumWebClient;
    }

    void setUserWebViewClient(CWebViewClient client) {
        setWebViewClient(client);
    }

    void setUserWebChromeClient(CWebChromeClient client) {
        setWebChromeClient(client);
    }

    void registerHandler1(String handlerName, BridgeHandler handler) {
        mBridge1.registerHandler(handlerName, handler);
    }

    void unregisterHandler1() {
        mBridge1.removeAllHandlers();
    }

    void callHandler1(String handlerName, Object data, BridgeCallback callBack) {
        mBridge1.callHandler(handlerName, data, callBack);
    }

    void registerHandler2(String handlerName, BridgeHandler handler) {
        mBridge2.registerHandler(handlerName, handler);
    }

    void unregisterHandler2() {
        mBridge2.removeAllHandlers();
    }

    void callHandler2(String handlerName, Object data) {
        mBridge2.callHandler(handlerName, data);
    }
}
