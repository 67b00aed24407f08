/*
 * Bridges a Crosswalk page and native code in both directions. Page calls arrive through the
 * annotated public methods. These either answer synchronously (stored data, version, OS, app id)
 * or pack their arguments into a payload with a fixed handler name and pass it to
 * _handleMessageFromJs, which picks a registered BridgeHandler and runs it on the main looper.
 * Native-to-page traffic, including handler replies through CallbackJs, goes through
 * _dispatchMessage, which fires a DOM CustomEvent named after the handler. Push client ids arrive
 * as sticky EventBus events and are kept per channel so the page can ask for them again later.
 */
package me.welvelor.web;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welvelor.sdk.utils.AppIdUtil;
import me.welvelor.support.event.ClientIdEvent;
import me.welvelor.support.utils.LogUtil;
import me.welvelor.web.utils.AppVersionUtil;
import me.welvelor.web.utils.BridgeUtil;
import me.welvelor.web.utils.GetAppInfo;
import me.welvelor.web.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

public class HekrWebDirect implements Serializable {
    private static final String TAG = "HekrWebDirect";

    /**
     * Page that receives dispatched events; it also supplies the Context for stored data, version
     * and app id lookups.
     */
    private XWalkView mXWalkView;

    /**
     * Maps a handler name to its handler and is filled by registerHandler; registering the same
     * name again replaces the earlier handler. A name with no entry makes _handleMessageFromJs log
     * a warning and drop the message.
     */
    private Map<String, BridgeHandler> mMessageHandlers;
    /**
     * Maps a callback id to its pending reply callback; each entry is removed once its reply has
     * been processed, so an id answers at most once.
     */
    private Map<String, BridgeCallback> mResponseCallbacks;

    /**
     * Used only when _handleMessageFromJs receives a null handlerName.
     */
    private BridgeHandler mMessageHandler;

    /**
     * Bound to the main looper in the constructor; handler invocations and every loadUrl of a
     * dispatched event are posted here.
     */
    private Handler mHandler;
    /**
     * Maps a channel to its latest client id, so a second event for the same channel overwrites
     * the first. It is a concurrent map because the EventBus subscriber writes it and getClientId,
     * which the page calls, reads it.
     */
    private Map<String, String> mPushMap;

    private static final long serialVersionUID = -6104743252737638559L;

    /**
     * HekrWebDirect
     *
     * @param view
     * @param handler default handler, handles messages sent by js without an assigned handler name
     */
    HekrWebDirect(Context context, XWalkView view, BridgeHandler handler) {
        // Uses the main looper rather than the caller's, so posted work runs on the UI thread
        // whichever thread calls in.
        this.mHandler = new Handler(context.getMainLooper());
        this.mXWalkView = view;
        this.mMessageHandler = handler;

        mMessageHandlers = new HashMap<>();
        mResponseCallbacks = new HashMap<>();
        mPushMap = new ConcurrentHashMap<>();

        // Must be paired with unregister, which HekrXWalkView.onDestroy does; otherwise EventBus
        // keeps a reference to this object. Because onMessageEvent is sticky, a ClientIdEvent
        // posted before this point is still delivered once registered.
        EventBus.getDefault().register(this);
    }

    /**
     * Handlers must use the exact names the entry points send, for example "photo" for takePhoto
     * or "play" for video.
     */
    void registerHandler(String handlerName, BridgeHandler handler) {
        mMessageHandlers.put(handlerName, handler);
    }

    /**
     * Reply path used by CallbackJs: toString turns a JSONObject into its JSON text and passes a
     * String through unchanged.
     */
    private void _callbackJs(String handlerName, Object jsonData) {
        String message = jsonData.toString();
        Log.i(TAG, "data:" + message);
        _dispatchMessage(handlerName, message);
    }


    private void _sendData(String handlerName, Object jsonData) {
        String message = jsonData.toString();
        Log.i(TAG, "data:" + message);
        _dispatchMessage(handlerName, message);
    }

    /**
     * send message to webview
     *
     * @param handlerName webview's handlerName
     * @param jsonData    JSONObject or String
     */
    void callHandler(String handlerName, Object jsonData) {
        _sendData(handlerName, jsonData);
    }

    /**
     * Reply callback handed to handlers for named messages. A reply is dispatched as an event with
     * the same name as the handler, so a "photo" handler's answer reaches the page as a 'photo'
     * event.
     */
    private class CallbackJs implements BridgeCallback {
        private final String handlerName;

        CallbackJs(String handlerName) {
            this.handlerName = handlerName;
        }

        @Override
        public void callback(Object jsonData) {
            _callbackJs(handlerName, jsonData);
        }
    }

    /**
     * Routes one page message. A non-null callbackId means the page is answering an earlier native
     * call; otherwise data is a request for handlerName, or for the default handler when the name
     * is null.
     */
    private void _handleMessageFromJs(final String data, String callbackId, String responseData, String handlerName) {
        if (callbackId != null) {//responseCallback
            BridgeCallback responseCallback = mResponseCallbacks.get(callbackId);
            try {
                // A reply equal to "undefined" is not delivered; any other text is first tried as
                // a JSONObject.
                if (!TextUtils.equals("undefined", responseData)) {
                    responseCallback.callback(new JSONObject(responseData));
                }
            } catch (JSONException e) {
                // Text that is not a JSON object, such as "ok", is delivered as the raw string
                // instead, but only when it is non-empty.
                if (responseCallback != null && !TextUtils.isEmpty(responseData)) {
                    responseCallback.callback(responseData);
                }
                e.printStackTrace();
            }
            mResponseCallbacks.remove(callbackId);
        } else {
            // Only named messages get a way to reply; with a null name the default handler
            // receives a null callback.
            final BridgeCallback responseCallback =
                    (handlerName != null) ? new CallbackJs(handlerName) : null;
            final BridgeHandler handler;
            if (handlerName != null) {
                handler = mMessageHandlers.get(handlerName);
                if (handler == null) {
                    Log.e(TAG, "WVJB Warning: No handler for " + handlerName);
                    // Unknown names are dropped here, before anything is posted.
                    return;
                }
            } else {
                handler = mMessageHandler;
            }
            try {
                // the payload may carry passwords or credentials, so only the handler name is logged
                Log.i(TAG, "handlerName:" + handlerName + "finalResponseCallback:" + responseCallback);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // nextValue peeks at the payload type. For example, "{}" from logout
                            // is an object and reaches the handler as a JSONObject. "[1,2]" is an
                            // array and is only logged, with no handler call. "42" parses as a
                            // number, but the handler gets the original string "42".
                            Object object = new JSONTokener(data).nextValue();
                            if (object instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(data);
                                handler.handle(jsonObject, responseCallback);
                            } else if (object instanceof JSONArray) {
                                Log.d(TAG, object.toString());
                                Log.d(TAG, "JsonArray, no callback");
                            } else {
                                handler.handle(data, responseCallback);
                            }
                        } catch (JSONException e) {
                            // Unparsable text still reaches the handler as a raw string. For
                            // example, the empty payload from alert or getLocation fails with end
                            // of input, and the handler receives "".
                            handler.handle(data, responseCallback);
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "WebViewJavascriptBridge: " +
                        "WARNING: java handler threw. " +
                        e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * handlerName becomes the event type the page listens for with document.addEventListener. The
     * message, passed through BridgeUtil.doubleEscapeString, sits in single quotes as the event's
     * detail string, which the page must parse itself. Bubbling and cancelling are both off.
     * Example: "getClientId" with [{"clientId":"a","channel":"b"}] fires a 'getClientId' event
     * whose detail is that text.
     */
    private void _dispatchMessage(String handlerName, String message) {
        final String javascriptCommand =
                String.format("javascript:var event = new CustomEvent('%s');event.initCustomEvent('%s', false, false, '%s');document.dispatchEvent(event);",
                        handlerName, handlerName, BridgeUtil.doubleEscapeString(message));

        // Posting lets this method be called from any thread; events fire later, in the order they
        // were posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mXWalkView != null && !TextUtils.isEmpty(javascriptCommand)) {
                        LogUtil.d(TAG, javascriptCommand);
                        mXWalkView.loadUrl(javascriptCommand);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void takePhoto(String key, String count) {
        // putOpt leaves out null values, so takePhoto(null, "2") sends {"count":"2"}; count stays
        // a string.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("key", key);
            jsonObject.putOpt("count", count);
            // Sent under the handler name "photo", which is also the event name any reply comes
            // back on.
            _handleMessageFromJs(jsonObject.toString(), null, null, "photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void scanQRCode(String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("key", key);
            _handleMessageFromJs(jsonObject.toString(), null, null, "qrcode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setStatusBarColor(String color) {
        // The colour text goes through unchanged; unless it parses as a JSON object, the handler
        // receives it as a string.
        _handleMessageFromJs(color, null, null, "setStatusBarColor");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void alert() {
        // Empty payload, so the handler receives "" plus a callback that replies on an 'onAlert'
        // event.
        _handleMessageFromJs("", null, null, "onAlert");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void upgradeH5(String tag, String url, String md5, long size) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("tag", tag);
            jsonObject.putOpt("url", url);
            jsonObject.putOpt("md5", md5);
            // size is stored as a number; any of the three strings that is null is left out.
            jsonObject.putOpt("size", size);
            _handleMessageFromJs(jsonObject.toString(), null, null, "upgradeH5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void jumpToControl(String data) {
        _handleMessageFromJs(data, null, null, "jumpToControl");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void initSDK(String data) {
        _handleMessageFromJs(data, null, null, "initSDK");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void enableLAN(String data) {
        _handleMessageFromJs(data, null, null, "enableLAN");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void login(String data) {
        _handleMessageFromJs(data, null, null, "login");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void logout() {
        // Sending "{}" makes the handler receive an empty JSONObject rather than a string.
        _handleMessageFromJs("{}", null, null, "logout");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void getLocation() {
        _handleMessageFromJs("", null, null, "getLocation");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void oauthBind(String data) {
        _handleMessageFromJs(data, null, null, "oauthBind");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setDomain(String data) {
        _handleMessageFromJs(data, null, null, "setDomain");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setConnectHosts(String data) {
        _handleMessageFromJs(data, null, null, "setConnectHosts");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void putData(String data) {
        LogUtil.d(TAG, "PutData: " + data);
        // Every call writes under the same "web_data" key, which getData reads back.
        SpUtil.putString(mXWalkView.getContext(), "web_data", data);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String getData() {
        String data = SpUtil.getString(mXWalkView.getContext(), "web_data");
        LogUtil.d(TAG, "GetData: " + data);
        // Null or empty storage yields "{}" instead.
        return !TextUtils.isEmpty(data) ? data : "{}";
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String getVersion() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", AppVersionUtil.getVerName(mXWalkView.getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String getOS() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "Android");
            jsonObject.put("version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String getAppId() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appId", AppIdUtil.getAppId(mXWalkView.getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String platform() {
        return "Android";
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void openURL(String url) {
        _handleMessageFromJs(url, null, null, "openURL");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void log(String message) {
        _handleMessageFromJs(message, null, null, "log");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String appInfo() {
        // Synchronous: the text from GetAppInfo.getInfo is returned to the page unchanged.
        return new GetAppInfo().getInfo(mXWalkView.getContext());
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String callFromJs() {
        return "Java return result";
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void createLogZip(String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("password", password);
            // Routed like the other requests, so the password travels inside the JSON payload
            // given to the "createLogZip" handler.
            _handleMessageFromJs(jsonObject.toString(), null, null, "createLogZip");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The sticky subscription runs on the main thread. Only an event with both a non-empty client
     * id and a non-empty channel is pushed to the page and remembered. Every event, valid or not,
     * is then removed from the sticky store so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ClientIdEvent clientIdEvent) {
        String clientId = clientIdEvent.getClientId();
        String channel = clientIdEvent.getChannel();
        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(channel)) {
            try {
                LogUtil.d(TAG, "Send client id: " + clientId);
                LogUtil.d(TAG, "Channel: " + channel);
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("clientId", clientId);
                jsonObject.putOpt("channel", channel);
                jsonArray.put(jsonObject);
                String resultStr = jsonArray.toString();
                LogUtil.d(TAG, resultStr);
                // The page receives a one-element array, the same shape that getClientId sends for
                // all known channels.
                _dispatchMessage("getClientId", resultStr);
                mPushMap.put(channel, clientId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        EventBus.getDefault().removeStickyEvent(clientIdEvent);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void getClientId() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<String, String> entry : mPushMap.entrySet()) {
                System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("clientId", entry.getValue());
                jsonObject.putOpt("channel", entry.getKey());
                jsonArray.put(jsonObject);
            }
            String resultStr = jsonArray.toString();
            LogUtil.d(TAG, resultStr);
            _dispatchMessage("getClientId", resultStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void video(String url) {
        // The method is named video, but the handler name is "play".
        _handleMessageFromJs(url, null, null, "play");
    }
}
