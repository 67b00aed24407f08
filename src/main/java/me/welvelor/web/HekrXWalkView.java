/*
 * Crosswalk view that wires up the page bridge when it is constructed. It creates a HekrWebDirect,
 * a ConfigBridge and a HekrWebBridge, exposes them to page scripts as _Matrix, _Config and
 * _WebViewJavascriptBridge, and installs ResourceClient and UIClient. Its public register and call
 * methods just forward to the direct or bridge object, and onDestroy undoes the EventBus
 * registration that HekrWebDirect makes when it is built.
 */
package me.welvelor.web;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.view.KeyEvent;

import org.greenrobot.eventbus.EventBus;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

public class HekrXWalkView extends XWalkView {
    private static final String JAVASCRIPT_INTERFACE_BRIDGE_NAME = "_WebViewJavascriptBridge";

    private static final String JAVASCRIPT_INTERFACE_CONFIG_NAME = "_Config";

    private static final String JAVASCRIPT_INTERFACE_DIRECT_NAME = "_Matrix";

    private ResourceClient mResourceClient;

    private HekrWebDirect mDirect;

    private ConfigBridge mConfigBridge;

    private HekrWebBridge mBridge;

    public HekrXWalkView(Context context) {
        super(context);
        init();
    }

    public HekrXWalkView(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    private void init() {
        // mDirect uses this DefaultBridgeHandler for messages with a null handler name; mBridge
        // gets its own instance.
        mDirect = new HekrWebDirect(getContext(), this, new DefaultBridgeHandler());
        mConfigBridge = new ConfigBridge(getContext(), this);
        mBridge = new HekrWebBridge(getContext(), this, new DefaultBridgeHandler());
        setDefaultConfiguration();
        addJavascriptInterface(mDirect, JAVASCRIPT_INTERFACE_DIRECT_NAME);
        addJavascriptInterface(mConfigBridge, JAVASCRIPT_INTERFACE_CONFIG_NAME);
        addJavascriptInterface(mBridge, JAVASCRIPT_INTERFACE_BRIDGE_NAME);
        mResourceClient = new ResourceClient(this);
        setResourceClient(mResourceClient);
        setUIClient(new UIClient(this));
    }

    private void setDefaultConfiguration() {
        XWalkSettings xWalkSettings = getSettings();
        xWalkSettings.setCacheMode(XWalkSettings.LOAD_DEFAULT);
        XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT, true);
        // Remote debugging of page scripts follows the app's debuggable flag, so it is on only in
        // debuggable builds.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // For the back key this returns false without calling super, so the view does not act on
        // it and reports it as unhandled; all other keys go through normal dispatch.
        return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
    }

    public void registerDirectBridge(String handlerName, BridgeHandler handler) {
        mDirect.registerHandler(handlerName, handler);
    }

    public void registerBridgeHandler(String handlerName, BridgeHandler handler) {
        mBridge.registerHandler(handlerName, handler);
    }

    public void callDirectHandler(String handlerName, Object obj) {
        mDirect.callHandler(handlerName, obj);
    }

    public void callBridgeHandler(String handlerName, Object obj, BridgeCallback callback) {
        mBridge.callHandler(handlerName, obj, callback);
    }

    /**
     * ResourceClient forwards its callbacks to the given client; passing null restores its default
     * behaviour.
     */
    void setUserResourceClient(XWalkResourceClient client) {
        mResourceClient.setUserResourceClient(client);
    }

    /**
     * Exposes another object to page scripts under ifname, alongside the three names set up in
     * init.
     */
    void addExtraJavascriptInterface(Object object, String ifname) {
        addJavascriptInterface(object, ifname);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needed because HekrWebDirect registers itself with EventBus when it is built; without
        // this call, ClientIdEvents would keep reaching a destroyed view's bridge.
        EventBus.getDefault().unregister(mDirect);
        if (mConfigBridge != null) {
            mConfigBridge.destroy();
        }
    }

    /**
     * Replies with a fixed text when a callback is supplied and does nothing otherwise.
     */
    private class DefaultBridgeHandler implements BridgeHandler {
        @Override
        public void handle(Object data, BridgeCallback callback) {
            if (callback != null)
                callback.callback("Java said: " + "default back data");
        }
    }
}
