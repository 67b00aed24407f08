/*
 * Lets page JavaScript call into the app and lets the app fire events back into the page. Getter
 * methods answer at once with JSON text built from SDK state and the web client's bean, and fall
 * back to "{}". Action methods pack their arguments into a string and pass it to
 * _handleMessageFromJs. That method picks the handler registered under the given name, or the
 * default handler when the name is null, and runs it on the main thread. Replies go through
 * CallbackJs and _dispatchMessage, which turn data into a page CustomEvent loaded as a javascript:
 * URL. A handler must be registered before the page calls the matching method, or the call is
 * logged and dropped.
 */
package me.welvelor.hekrweb;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import me.welvelor.hekrweb.utils.BridgeUtil;
import me.welvelor.hekrweb.utils.WxInstallCheck;
import me.welvelor.sdk.CloudDomainType;
import me.welvelor.sdk.Constants;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.IHekrDeviceClient;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.monitor.NetType;
import me.welvelor.sdk.utils.AppIdUtil;
import me.welvelor.sdk.utils.HekrLanguageUtil;
import me.welvelor.sdk.utils.LogUtil;
import me.welvelor.sdk.utils.MessageCounter;
import me.welvelor.sdk.utils.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class HekrWebBridge2 implements Serializable, IHekrWebBridge {

    private static final String TAG = HekrWebBridge2.class.getSimpleName();

    private static final long serialVersionUID = -6104743252737638559L;
    private IWebView mWebView;
    /**
     * Keyed by the fixed names that the action methods pass, such as "send", "open", "photo" and
     * "wxPay"; registering a name again replaces the earlier handler.
     */
    private Map<String, BridgeHandler> mMessageHandlers;
    /**
     * Used only when _handleMessageFromJs receives a null handler name.
     */
    private BridgeHandler mMessageHandler;
    /**
     * Bound to the context's main looper, so handler calls and loadUrl run on the UI thread rather
     * than on the thread that runs JavaScript interface calls.
     */
    private Handler mHandler;
    private Context mContext;

    HekrWebBridge2(Context context, IWebView view, BridgeHandler handler) {
        mHandler = new Handler(context.getMainLooper());
        mWebView = view;
        mMessageHandler = handler;
        mMessageHandlers = new HashMap<>();
        mContext = context;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        mMessageHandlers.put(handlerName, handler);
    }

    /**
     * Reply path for CallbackJs; null data sends nothing, so the page gets no event at all.
     */
    private void _callbackJs(String handlerName, Object data) {
        if (data != null) {
            _dispatchMessage(handlerName, data.toString());
        }
    }

    private void _sendData(String handlerName, Object data) {
        if (data != null) {
            String dataStr = data.toString();
            LogUtil.d(TAG, "Send data to Js2: " + dataStr);
            _dispatchMessage(handlerName, dataStr);
        }
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    /**
     * The callback argument is not used; data only goes out as a one-way event named handlerName.
     */
    public void callHandler(String handlerName, Object data, BridgeCallback callBack) {
        _sendData(handlerName, data);
    }

    public void removeAllHandlers() {
        mMessageHandlers.clear();
    }

    /**
     * responseCallbackId becomes the event name of any reply: send uses "notifyDevEvent", so a
     * handler replying {"a":1} fires a 'notifyDevEvent' event carrying that object. An empty id
     * still builds a CallbackJs, and its replies dispatch under an empty event name.
     */
    private void _handleMessageFromJs(String handlerName, String responseCallbackId, final String data) {
        BridgeHandler handler;
        if (handlerName != null) {
            handler = mMessageHandlers.get(handlerName);
            // An unregistered name is logged and dropped, and the page receives no event.
            if (handler == null) {
                LogUtil.e(TAG, "No handler for " + handlerName);
                return;
            }
        } else {
            handler = mMessageHandler;
        }
        try {
            final BridgeCallback finalResponseCallback = new CallbackJs(responseCallbackId);
            if (!TextUtils.equals(handlerName, "log")) {
                LogUtil.d(TAG, "Js2 call\nhandle name: " + handlerName + "\ndata: " + data + "\ncallback: " + finalResponseCallback);
            }
            final BridgeHandler finalHandler = handler;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // nextValue reads only the top-level value to choose the type. An object
                        // is parsed again and passed as a JSONObject. An array is logged and never
                        // reaches the handler. A string, number or boolean goes through as the raw
                        // text, so vibrate(300) hands the handler the String "300".
                        Object json = new JSONTokener(data).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject jsonObject = new JSONObject(data);
                            finalHandler.handle(jsonObject, finalResponseCallback);
                        } else if (json instanceof JSONArray) {
                            LogUtil.d(TAG, "JsonArray, no callback");
                        } else {
                            finalHandler.handle(data, finalResponseCallback);
                        }
                    } catch (JSONException e) {
                        // Text that is not valid JSON reaches the handler unchanged, including the
                        // empty string sent by close() and screenShot(), which fails to tokenize.
                        finalHandler.handle(data, finalResponseCallback);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _dispatchMessage(String handlerName, final String data) {
        // For name "wxPay" the event is created and initialised as 'wxPay', and its detail is
        // JSON.parse of the data. The data passes through BridgeUtil.doubleEscapeString before it
        // sits in single quotes, and empty data becomes "{}" so JSON.parse still gets an object.
        final String javascriptCommand = String.format("javascript:var event = new CustomEvent('%s');"
                        + "event.initCustomEvent('%s', false, false, JSON.parse('%s'));"
                        + "document.dispatchEvent(event);",
                handlerName, handlerName, BridgeUtil.doubleEscapeString(TextUtils.isEmpty(data) ? "{}" : data));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null view skips the load silently.
                    if (mWebView != null && !TextUtils.isEmpty(javascriptCommand)) {
                        LogUtil.d(TAG, "Js command: " + javascriptCommand);
                        mWebView.loadUrl(javascriptCommand);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * JS call native
     */

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getPlatform() {
        // Always {"platform":"Android"} unless building the object throws.
        try {
            JSONObject platformJsonObject = new JSONObject();
            platformJsonObject.put("platform", "Android");
            return platformJsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getUser() {
        // putOpt below leaves out any key whose value is null, so a user without a token yields
        // JSON with no "token" key.
        String token = Hekr.getHekrUser().getToken();
        String uid = Hekr.getHekrUser().getUserId();
        // user name currently set to empty string
        String lang = HekrLanguageUtil.getLanguageTag(mWebView.getContext());
        String appTid = AppIdUtil.getAppId(HekrSDK.getContext()) + "web";
        int appTidLength = appTid.length();
        // keep only the last 64 characters
        if (appTidLength > 64) {
            appTid = appTid.substring(appTidLength - 64, appTidLength);
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("token", token);
            jsonObject.putOpt("uid", uid);
            jsonObject.putOpt("name", "");
            jsonObject.putOpt("lang", lang);
            jsonObject.putOpt("appTid", appTid);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "{}";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getDevice(String devTid, String subDevTid) {
        LogUtil.d(TAG, "Js get device: devTid: " + devTid + ", subDevTid: " + subDevTid);
        HekrWebBean hekrWebBean = mWebView.getHekrWebClient().getHekrWebBean();
        if (hekrWebBean != null) {
            // Only a gateway bean, with both ids non-empty, looks up subDevTid in the "subDevices"
            // extras. When that misses, or otherwise, the bean's own device info is returned. Both
            // results pass through compatDeviceInfo.
            if (hekrWebBean.getType() == DeviceType.DEVICE_GATE
                    && !TextUtils.isEmpty(devTid) && !TextUtils.isEmpty(subDevTid)) {
                Map<String, Map<String, String>> extras = hekrWebBean.getExtras();
                if (extras != null) {
                    Map<String, String> subDevices = extras.get("subDevices");
                    if (subDevices != null && subDevices.containsKey(subDevTid)) {
                        return compatDeviceInfo(subDevices.get(subDevTid));
                    }
                }
            }

            String deviceInfo = hekrWebBean.getDeviceInfo();
            if (!TextUtils.isEmpty(deviceInfo)) {
                return compatDeviceInfo(deviceInfo);
            }
        }
        return "{}";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void send(String data) {
        _handleMessageFromJs("send", "notifyDevEvent", data);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getProtocol(String tid) {
        LogUtil.d(TAG, "Js get protocol: tid: " + tid);
        HekrWebBean hekrWebBean = mWebView.getHekrWebClient().getHekrWebBean();
        if (hekrWebBean != null) {
            // For a gateway, any tid other than the gateway's own devTid is looked up in
            // "subProtocols" and returned raw, without compatDeviceInfo. An unknown tid falls back
            // to the bean's protocol.
            if (hekrWebBean.getType() == DeviceType.DEVICE_GATE
                    && !TextUtils.equals(tid, hekrWebBean.getDevTid())) {
                Map<String, Map<String, String>> extras = hekrWebBean.getExtras();
                if (extras != null) {
                    Map<String, String> subProtocols = extras.get("subProtocols");
                    if (subProtocols != null && subProtocols.containsKey(tid)) {
                        return subProtocols.get(tid);
                    }
                }
            }

            String protocol = hekrWebBean.getProtocol();
            if (!TextUtils.isEmpty(protocol)) {
                return protocol;
            }
        }
        return "{}";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getNetwork() {
        NetType currentNetType = NetworkUtil.getConnectedType(mWebView.getContext());
        try {
            JSONObject jsonObject = new JSONObject();
            // WIFI maps to "WiFi" and MOBILE to "WWAN"; any other type, including no connection,
            // reports "NotReachable".
            if (currentNetType == NetType.WIFI) {
                jsonObject.put("network", "WiFi");
            } else if (currentNetType == NetType.MOBILE) {
                jsonObject.put("network", "WWAN");
            } else {
                jsonObject.put("network", "NotReachable");
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getControl() {
        try {
            JSONObject jsonObject = new JSONObject();
            // LAN mode reports online false unless a LAN device client exists for the bean's
            // devTid, in which case it reports that client's state. Cloud mode carries no "online"
            // key.
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                jsonObject.put("mode", "LAN");
                jsonObject.put("online", false);
                HekrWebBean hekrWebBean = mWebView.getHekrWebClient().getHekrWebBean();
                if (hekrWebBean != null) {
                    String devTid = hekrWebBean.getDevTid();
                    IHekrDeviceClient deviceControl = Hekr.getHekrLANControl().getDeviceClient(devTid);
                    if (deviceControl != null) {
                        jsonObject.put("online", deviceControl.isOnline());
                    }
                }
            } else {
                jsonObject.put("mode", "Cloud");
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "{}";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void open(String url, boolean system) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url);
            jsonObject.put("system", system);
            // The handler receives a JSONObject with "url" and "system" keys. The empty callback
            // id means any reply goes to an unnamed event.
            _handleMessageFromJs("open", "", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void close() {
        _handleMessageFromJs("close", "", "");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void takePhoto(String data) {
        // Replies from the photo handler arrive in the page as 'notifyPhoto' events.
        _handleMessageFromJs("photo", "notifyPhoto", data);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void log(String data) {
        // Written straight to the debug log without going through any handler.
        LogUtil.d(TAG, data);
    }


    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setStateBarColor(String colorHex) {
        // A value such as "#FF0000" is not JSON, so the "color" handler receives it as a plain
        // String.
        _handleMessageFromJs("color", "", colorHex);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public int getMsgId() {
        // Each call takes the next value from the shared MessageCounter.
        return MessageCounter.increaseCount();
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void vibrate(int duration) {
        _handleMessageFromJs("vibrate", "", String.valueOf(duration));
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void jump(String destPage) {
        _handleMessageFromJs("jump", "", destPage);
    }

    //获取domain、test、user、uaa、console

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getDomain() {
        // If a put throws, the keys already set are still returned rather than "{}".
        JSONObject jsonObject = new JSONObject();
        try {
            HekrWebBean hekrWebBean = mWebView.getHekrWebClient().getHekrWebBean();
            if (hekrWebBean != null && !TextUtils.isEmpty(hekrWebBean.getDomain())) {
                jsonObject.put("domain", hekrWebBean.getDomain());
            } else {
                jsonObject.put("domain", CloudDomainType.DOMAIN_DEFAULT.toString());
            }

            jsonObject.put("test", HekrSDK.isTestSite());
            jsonObject.put("user", Constants.UrlUtil.BASE_USER_URL);
            jsonObject.put("uaa", Constants.UrlUtil.BASE_UAA_URL);
            jsonObject.put("console", Constants.UrlUtil.BASE_CONSOLE_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openPage(String action, String json) {
        try {
            JSONObject result = new JSONObject();
            // json must be a JSON object; otherwise the exception is caught and nothing reaches
            // the "openPage" handler. The handler gets {"action":..., "data":{...}}.
            JSONObject params = new JSONObject(json);
            result.put("action", action);
            result.put("data", params);
            _handleMessageFromJs("openPage", "", result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void screenShot() {
        _handleMessageFromJs("screenShot", "", "");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openURL(String url) {
        try {
            JSONObject result = new JSONObject();
            result.put("url", url);
            _handleMessageFromJs("openURL", "openURL", result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void aliPay(String callbackKey, String orderInfo) {
        JSONObject object = new JSONObject();
        try {
            // orderInfo stays a plain string under "data", and putOpt leaves out "key" when
            // callbackKey is null.
            object.putOpt("key", callbackKey);
            object.put("data", orderInfo);
            _handleMessageFromJs("aliPay", "aliPay", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void wxPay(String callbackKey, String orderInfo) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("key", callbackKey);
            // Unlike aliPay, orderInfo is parsed into an object, and invalid JSON means nothing is
            // dispatched.
            object.putOpt("data", new JSONObject(orderInfo));
            _handleMessageFromJs("wxPay", "wxPay", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String isWXAppInstalled() {
        JSONObject object = new JSONObject();
        try {
            // Reports {"isInstalled":true|false} using the context passed at construction.
            object.put("isInstalled", WxInstallCheck.isWeChatAvailable(mContext));
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }


    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void scanQRCode(String callbackKey) {
        JSONObject object = new JSONObject();
        try {
            // The handler gets {"key":...}, and replies fire a 'scanQRCode' event.
            object.putOpt("key", callbackKey);
            _handleMessageFromJs("scanQRCode", "scanQRCode", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds the event name given as the response id; each call to callback fires that event with
     * data.toString(), and it may be called more than once.
     */
    private class CallbackJs implements BridgeCallback {

        private String handlerName;

        CallbackJs(String handlerName) {
            this.handlerName = handlerName;
        }

        @Override
        public void callback(Object data) {
            LogUtil.d(TAG, "Js2 callback\ndata: " + data + "\ncallback: " + this);
            _callbackJs(handlerName, data);
        }
    }

    /**
     * For devType "SUB" the sub-device id moves to subDevTid and the parent ids take over devTid
     * and ctrlKey. Example: {"devType":"SUB","devTid":"s1","parentDevTid":"g1"} becomes devTid
     * "g1" with subDevTid "s1". A missing parentDevTid or invalid JSON throws, and the input comes
     * back unchanged.
     */
    private String compatDeviceInfo(String deviceInfo) {
        try {
            JSONObject jsonObject = new JSONObject(deviceInfo);
            if (jsonObject.has("devType") && TextUtils.equals(jsonObject.getString("devType"), "SUB")) {
                if (jsonObject.has("devTid")) {
                    jsonObject.putOpt("subDevTid", jsonObject.getString("devTid"));
                }
                jsonObject.putOpt("devTid", jsonObject.getString("parentDevTid"));
                if (jsonObject.has("parentCtrlKey")) {
                    jsonObject.putOpt("ctrlKey", jsonObject.getString("parentCtrlKey"));
                }
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }
}
