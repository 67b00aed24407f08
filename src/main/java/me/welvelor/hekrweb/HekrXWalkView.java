/*
 * Crosswalk view that hosts both JavaScript bridges. init builds HekrWebBridge1 and
 * HekrWebBridge2, each with a default handler, applies settings, exposes the bridges to the page
 * under two global names and installs resource and UI clients. The public wrappers send handler
 * registration and native-to-page calls to one bridge or the other. HekrWebBridge2 reads
 * getHekrWebClient, which only the constructor taking a client sets.
 */
package me.welvelor.hekrweb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.view.KeyEvent;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

public class HekrXWalkView extends XWalkView implements IWebView {

    /**
     * Page scripts reach HekrWebBridge2 through _Matrix and HekrWebBridge1 through
     * _WebViewJavascriptBridge.
     */
    private static final String JAVASCRIPT_INTERFACE_DIRECT_NAME = "_Matrix";
    private static final String JAVASCRIPT_INTERFACE_BRIDGE_NAME = "_WebViewJavascriptBridge";
    private HekrWebBridge1 mBridge1;
    private HekrWebBridge2 mBridge2;
    private XWalkWebClient mXWalkWebClient;

    public HekrXWalkView(Context context) {
        super(context);
        init();
    }

    public HekrXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HekrXWalkView(Context context, XWalkWebClient client) {
        super(context);
        mXWalkWebClient = client;
        init();
    }

    private void init() {
        // Each bridge gets its own default handler, which answers any callback with a fixed
        // string.
        mBridge1 = new HekrWebBridge1(getContext(), this, new DefaultBridgeHandler());
        mBridge2 = new HekrWebBridge2(getContext(), this, new DefaultBridgeHandler());
        setDefaultConfiguration();
        addJavascriptInterface(mBridge1, JAVASCRIPT_INTERFACE_BRIDGE_NAME);
        addJavascriptInterface(mBridge2, JAVASCRIPT_INTERFACE_DIRECT_NAME);
        setResourceClient(new XResourceClient(this));
        setUIClient(new XUIClient(this));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key events are never passed to XWalkView and report as unhandled, so back handling
        // is left to the host.
        return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
    }

    /**
     * Null for views built with the first two constructors.
     */
    public XWalkWebClient getHekrWebClient() {
        return mXWalkWebClient;
    }

    private void setDefaultConfiguration() {
        // 2: no cache
        getSettings().setCacheMode(XWalkSettings.LOAD_NO_CACHE);
        XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT, true);
        // Remote debugging follows the app's debuggable flag. These XWalkPreferences calls are
        // static, so they apply beyond this view.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
                (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, false);
        //hide the scroll bar
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * methods for javascript bridge1
     */
    public void registerHandler1(String handlerName, BridgeHandler handler) {
        mBridge1.registerHandler(handlerName, handler);
    }

    public void unregisterHandler1() {
        mBridge1.removeAllHandlers();
    }

    public void callHandler1(String handlerName, Object data, BridgeCallback callBack) {
        mBridge1.callHandler(handlerName, data, callBack);
    }


    /**
     * methods for javascript bridge2
     */
    public void registerHandler2(String handlerName, BridgeHandler handler) {
        mBridge2.registerHandler(handlerName, handler);
    }

    public void unregisterHandler2() {
        mBridge2.removeAllHandlers();
    }

    /**
     * No callback parameter, since HekrWebBridge2 does not use one.
     */
    public void callHandler2(String handlerName, Object data) {
        mBridge2.callHandler(handlerName, data);
    }


    void setUserResourceClient(XResourceClient client) {
        // Replaces the resource client that init installed; setUserUIClient likewise replaces the
        // UI client.
        setResourceClient(client);
    }


    void setUserUIClient(XUIClient client) {
        setUIClient(client);
    }

    void addExtraJavascriptInterface(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    /**
     * Default handler for the javascript bridges
     */
    private class DefaultBridgeHandler implements BridgeHandler {
        @Override
        public void handle(Object data, BridgeCallback callBack) {
            if (callBack != null) {
                callBack.callback("Java said: default back data");
            }
        }
    }
}
