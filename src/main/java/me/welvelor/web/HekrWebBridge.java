/*
 * Implements a two-way message bridge between Java and the page's WebViewJavascriptBridge object
 * inside an XWalkView. Outgoing messages are maps turned into JSON and passed to
 * WebViewJavascriptBridge._handleMessageFromJava through a javascript: URL on the main thread.
 * When a Java caller wants a reply, its BridgeCallback is stored under a generated id. Incoming
 * calls reach _handleMessageFromJs. If the call carries a responseId, it completes and removes the
 * stored callback. Otherwise it goes to a named or default handler, together with a CallbackJs
 * that sends the handler's result back under the page's callbackId.
 */
package me.welvelor.web;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welvelor.web.utils.BridgeUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

class HekrWebBridge implements Serializable {

    private static final String TAG = "HekrWebBridge";
    private static final long serialVersionUID = -6104743252737638559L;
    private XWalkView mXWalkView;
    private BridgeHandler mMessageHandler;
    /**
     * Looked up by handlerName on each incoming call; registering a name again replaces the
     * earlier handler.
     */
    private Map<String, BridgeHandler> mMessageHandlers;
    /**
     * Pending Java callbacks keyed by generated id; each entry is removed when JavaScript answers
     * it.
     */
    private Map<String, BridgeCallback> mResponseCallbacks;
    /**
     * Pre-incremented before use, so the first id is java_cb_1.
     */
    private long mUniqueId;
    private Handler mHandler;

    HekrWebBridge(Context context, XWalkView xWalkView, BridgeHandler defaultHandler) {
        mHandler = new Handler(context.getMainLooper());
        mXWalkView = xWalkView;
        mMessageHandler = defaultHandler;
        mMessageHandlers = new HashMap<>();
        mResponseCallbacks = new ConcurrentHashMap<>();
        mUniqueId = 0;
    }

    void registerHandler(String handlerName, BridgeHandler handler) {
        mMessageHandlers.put(handlerName, handler);
    }

    /**
     * Answers a call that started in JavaScript by echoing its callbackId as responseId, with the
     * handler's result as responseData.
     */
    private void _callbackJs(String callbackId, Object data) {
        Map<String, Object> message = new HashMap<>();
        message.put("responseId", callbackId);
        message.put("responseData", data);
        _dispatchMessage(message);
    }

    private void send(Object data) {
        send(data, null);
    }

    /**
     * Sends data with no handlerName, so the message carries only data and, if a callback is
     * given, a callbackId.
     */
    private void send(Object data, BridgeCallback callback) {
        _sendData(data, callback, null);
    }

    private void _sendData(Object data, BridgeCallback callback, String handlerName) {
        Log.i(TAG, "data:" + data);
        Map<String, Object> message = new HashMap<>();
        message.put("data", data);

        if (callback != null) {
            // Example: two calls with callbacks get java_cb_1, then java_cb_2. The callback is
            // stored before dispatch, so it is registered before any reply can arrive.
            String callbackId = "java_cb_" + (++mUniqueId);
            mResponseCallbacks.put(callbackId, callback);
            message.put("callbackId", callbackId);
        }
        if (handlerName != null) {
            message.put("handlerName", handlerName);
        }
        _dispatchMessage(message);
    }

    void callHandler(String handlerName) {
        callHandler(handlerName, null, null);
    }

    void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    /**
     * Calls a named JavaScript handler; a non-null callback later receives the reply through
     * _handleMessageFromJs.
     */
    void callHandler(String handlerName, Object data, BridgeCallback callback) {
        _sendData(data, callback, handlerName);
    }

    @JavascriptInterface
    public void _handleMessageFromJs(final String data, String responseId, String responseData, String callbackId, String handlerName) {
        // A reply to a Java call. responseData is parsed as a JSON object first; if parsing fails,
        // the raw string is passed instead, unless it is empty. Example: "[1,2]" is not an object,
        // so the callback gets "[1,2]". A literal "undefined" skips the callback. The entry is
        // then removed, so each callback fires at most once.
        if (responseId != null) {
            BridgeCallback responseCallback = mResponseCallbacks.get(responseId);
            try {
                if (responseCallback != null && !TextUtils.equals("undefined", responseData)) {
                    JSONObject jsonObject = new JSONObject(responseData);
                    responseCallback.callback(jsonObject);
                }
            } catch (JSONException e) {
                if (responseCallback != null && !TextUtils.isEmpty(responseData)) {
                    responseCallback.callback(responseData);
                }
                e.printStackTrace();
            }
            mResponseCallbacks.remove(responseId);
        } else {
            // A CallbackJs is created only when JavaScript sent a callbackId; otherwise the
            // handler receives null.
            BridgeCallback responseCallback = null;
            if (callbackId != null) {
                responseCallback = new CallbackJs(callbackId);
            }

            BridgeHandler handler;
            if (handlerName != null) {
                handler = mMessageHandlers.get(handlerName);
                // An unknown handler name is logged and the message is dropped, so no reply is
                // sent even if a callbackId was given.
                if (handler == null) {
                    Log.e(TAG, "WVJB Warning: No handler for " + handlerName);
                    return;
                }
            } else {
                handler = mMessageHandler;
            }

            try {
                Log.i(TAG, "data:" + data + "finalResponseCallback:" + responseCallback);
                final BridgeHandler finalHandler = handler;
                final BridgeCallback finalResponseCallback = responseCallback;
                // The handler runs on the main looper, and data must parse as a JSON object. Parse
                // failures and handler exceptions are swallowed inside the runnable, so the outer
                // catch only covers posting.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            finalHandler.handle(jsonObject, finalResponseCallback);
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "WebViewJavascriptBridge: WARNING: java handler threw. " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the page's callbackId so a handler can answer later; the reply is dispatched through
     * _callbackJs, which posts to the main thread.
     */
    private class CallbackJs implements BridgeCallback {
        private final String callbackIdJs;

        CallbackJs(String callbackId) {
            callbackIdJs = callbackId;
        }

        public void callback(Object data) {
            _callbackJs(callbackIdJs, data);
        }
    }

    /**
     * Copies each map entry into a JSONObject with put, so a JSONObject value nests as an object
     * rather than a string. The resulting JSON is double-escaped for the single-quoted argument of
     * _handleMessageFromJava, and loadUrl is posted to the main thread.
     */
    private void _dispatchMessage(Map<String, Object> message) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : message.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String messageJson = jsonObject.toString();
        final String javascriptCommand = String.format("javascript:WebViewJavascriptBridge._handleMessageFromJava('%s');", BridgeUtil.doubleEscapeString(messageJson));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mXWalkView != null && !TextUtils.isEmpty(javascriptCommand)) {
                        mXWalkView.loadUrl(javascriptCommand);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
