/*
 * Carries JSON messages both ways between Java and the page's WebViewJavascriptBridge. Outgoing
 * calls and replies become a javascript: URL loaded on the main thread. The page calls
 * _handleMessageFromJs, which either resolves a pending Java callback by responseId or passes the
 * data to the handler named by handlerName, using the default handler only when no name is given.
 * Handlers run on the main thread through mHandler, and their replies go back through CallbackJs.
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
import me.welvelor.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

class HekrWebBridge1 implements Serializable, IHekrWebBridge {

    private static final String TAG = HekrWebBridge1.class.getSimpleName();

    private static final long serialVersionUID = -6104743252737638559L;
    private IWebView mWebView;
    private BridgeHandler mMessageHandler;
    /**
     * Registering a name twice keeps only the last handler.
     */
    private Map<String, BridgeHandler> mMessageHandlers;
    /**
     * Pending callbacks keyed by the id sent with callHandler; each entry leaves the map on its
     * first reply, so a call gets at most one answer.
     */
    private Map<String, BridgeCallback> mResponseCallbacks;
    private long mUniqueId;
    private Handler mHandler;

    HekrWebBridge1(Context context, IWebView view, BridgeHandler handler) {
        mHandler = new Handler(context.getMainLooper());
        mWebView = view;
        mMessageHandler = handler;
        mMessageHandlers = new HashMap<>();
        mResponseCallbacks = new HashMap<>();
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        mMessageHandlers.put(handlerName, handler);
    }

    public void removeAllHandlers() {
        mMessageHandlers.clear();
    }

    public void callHandler(String handlerName, Object data, BridgeCallback callBack) {
        Map<String, Object> message = new HashMap<>();
        message.put("data", data);
        if (callBack != null) {
            // Ids count up from java_cb_1 and never repeat within the bridge's lifetime; without a
            // callback no entry is stored and the page gets no callbackId.
            String callbackId = "java_cb_" + (++mUniqueId);
            mResponseCallbacks.put(callbackId, callBack);
            message.put("callbackId", callbackId);
        }
        message.put("handlerName", handlerName);
        _dispatchMessage(message);
    }

    private void _callbackJs(String callbackId, Object data) {
        Map<String, Object> message = new HashMap<>();
        message.put("responseId", callbackId);
        message.put("responseData", data);
        _dispatchMessage(message);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void _handleMessageFromJs(final String data, String responseId, String responseData,
                                     String callbackId, String handlerName) {
        if (responseId != null) {
            BridgeCallback responseCallback = mResponseCallbacks.remove(responseId);
            // A reply that is empty or the text undefined still removes the callback but never
            // calls it.
            if (responseCallback != null && !TextUtils.isEmpty(responseData)
                    && !TextUtils.equals("undefined", responseData)) {
                try {
                    // The reply is tried as a JSON object first; any other text, such as a bare
                    // string or an array, reaches the callback as the raw String.
                    responseCallback.callback(new JSONObject(responseData));
                } catch (JSONException e) {
                    responseCallback.callback(responseData);
                }
            }
            return;
        }

        // An unknown name is logged and the call dropped, even when a default handler exists.
        final BridgeHandler handler = handlerName != null ? mMessageHandlers.get(handlerName) : mMessageHandler;
        if (handler == null) {
            LogUtil.e(TAG, "No handler for " + handlerName);
            return;
        }
        final BridgeCallback responseCallback = callbackId != null ? new CallbackJs(callbackId) : null;
        LogUtil.d(TAG, "Js1 call\nhandle name: " + handlerName + "\ncallback: " + responseCallback);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing happens inside the try, so bad JSON or a throwing handler is only
                    // logged and the page gets no reply.
                    handler.handle(new JSONObject(data), responseCallback);
                } catch (Exception e) {
                    LogUtil.e(TAG, "Java handler threw: " + e.getMessage());
                }
            }
        });
    }

    private class CallbackJs implements BridgeCallback {
        private final String callbackIdJs;

        CallbackJs(String callbackId) {
            callbackIdJs = callbackId;
        }

        @Override
        public void callback(Object data) {
            _callbackJs(callbackIdJs, data);
        }
    }

    private void _dispatchMessage(Map<String, Object> message) {
        // BridgeUtil escapes the JSON before it goes inside the single quotes of the script.
        final String javascriptCommand = String.format("javascript:WebViewJavascriptBridge._handleMessageFromJava('%s');",
                BridgeUtil.doubleEscapeString(new JSONObject(message).toString()));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl(javascriptCommand);
                }
            }
        });
    }
}
