// Stands in for the device-cloud SDK: the cloud client, a WebSocket per host, replies by msgId.
package me.welvelor.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welvelor.sdk.dispatcher.IMessageFilter;
import me.welvelor.sdk.inter.HekrClientListener;
import me.welvelor.sdk.inter.HekrMsgCallback;
import me.welvelor.sdk.utils.LogUtil;
import me.welvelor.sdk.utils.MessageCounter;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class HekrClient {
    private static final String TAG = HekrClient.class.getSimpleName();

    private final OkHttpClient mHttpClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, WebSocket> mSockets = new HashMap<>();
    private final Set<String> mOnlineHosts = new HashSet<>();
    private final Map<String, List<HekrClientListener>> mListeners = new HashMap<>();
    /** Callbacks waiting for a reply, keyed host + "#" + msgId. */
    private final Map<String, HekrMsgCallback> mPending = new HashMap<>();
    private final Map<IMessageFilter, HekrMsgCallback> mReceivers = new LinkedHashMap<>();
    private Set<String> mHosts = new HashSet<>();

    public synchronized boolean isOnline(String host) {
        return mOnlineHosts.contains(host);
    }

    /** Connects to these hosts; one left off the list is closed unless a listener names it. */
    public synchronized void setHosts(Set<String> hosts) {
        for (String host : mHosts) {
            WebSocket socket = mSockets.get(host);
            if (!hosts.contains(host) && !mListeners.containsKey(host) && socket != null) {
                mSockets.remove(host);
                mOnlineHosts.remove(host);
                socket.close(1000, null);
            }
        }
        mHosts = new HashSet<>(hosts);
        for (String host : mHosts) {
            connect(host);
        }
    }

    public synchronized void addHekrClientListener(final HekrClientListener listener, String host) {
        if (!mListeners.containsKey(host)) {
            mListeners.put(host, new ArrayList<HekrClientListener>());
        }
        mListeners.get(host).add(listener);
        if (mOnlineHosts.contains(host)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected();
                }
            });
        } else {
            connect(host);
        }
    }

    public synchronized void removeHekrClientListener(HekrClientListener listener, String host) {
        List<HekrClientListener> listeners = mListeners.get(host);
        if (listeners != null && listeners.remove(listener) && listeners.isEmpty()) {
            mListeners.remove(host);
        }
    }

    /** Sends the frame (a msgId is added when it has none); its reply goes to the callback. */
    public synchronized void sendMessage(JSONObject message, final HekrMsgCallback callback,
                                         String host) {
        try {
            if (!message.has("msgId")) {
                message.put("msgId", MessageCounter.increaseCount());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebSocket socket = connect(host);
        if (socket == null || !socket.send(message.toString())) {
            postError(callback, -1, "No connection to " + host);
            return;
        }
        final String key = host + "#" + message.opt("msgId");
        mPending.put(key, callback);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (removePending(key, callback)) {
                    callback.onTimeout();
                }
            }
        }, Constants.MSG_TIMEOUT_MS);
    }

    public synchronized void receiveMessage(IMessageFilter filter, HekrMsgCallback callback) {
        mReceivers.put(filter, callback);
    }

    public synchronized void deceiveMessage(IMessageFilter filter) {
        mReceivers.remove(filter);
    }

    private synchronized boolean removePending(String key, HekrMsgCallback callback) {
        return mPending.get(key) == callback && mPending.remove(key) != null;
    }

    private WebSocket connect(String host) {
        WebSocket socket = mSockets.get(host);
        if (socket == null && !TextUtils.isEmpty(host)) {
            String address = host.contains(":") ? host : host + ":" + Constants.WS_PORT;
            try {
                Request request = new Request.Builder()
                        .url(Constants.WS_SCHEME + "://" + address + Constants.WS_PATH).build();
                socket = mHttpClient.newWebSocket(request, new HostListener(host));
                mSockets.put(host, socket);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "Bad cloud host: " + host);
            }
        }
        return socket;
    }

    private void postError(final HekrMsgCallback callback, final int code, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, message);
            }
        });
    }

    /** Runs on the main thread: a reply goes to its sender, any other frame to the receivers. */
    private void onFrame(String host, String frame) {
        Object msgId = null;
        try {
            msgId = new JSONObject(frame).opt("msgId");
        } catch (JSONException e) {
            LogUtil.d(TAG, "Frame is no JSON object: " + frame);
        }
        List<HekrMsgCallback> callbacks = new ArrayList<>();
        synchronized (this) {
            HekrMsgCallback sender = msgId == null ? null : mPending.remove(host + "#" + msgId);
            if (sender != null) {
                callbacks.add(sender);
            } else {
                for (Map.Entry<IMessageFilter, HekrMsgCallback> entry : mReceivers.entrySet()) {
                    if (entry.getKey().doFilter(frame)) {
                        callbacks.add(entry.getValue());
                    }
                }
            }
        }
        for (HekrMsgCallback callback : callbacks) {
            callback.onReceived(frame);
        }
    }

    /** Runs on the main thread: the host's socket opened (up) or ended (down). */
    private void onStatus(String host, WebSocket socket, boolean up, int code, String message) {
        List<HekrClientListener> listeners = new ArrayList<>();
        List<HekrMsgCallback> waiting = new ArrayList<>();
        synchronized (this) {
            if (mSockets.get(host) != socket) {
                return;
            }
            boolean changed = up ? mOnlineHosts.add(host) : mOnlineHosts.remove(host);
            if (!up) {
                mSockets.remove(host);
                for (String key : new ArrayList<>(mPending.keySet())) {
                    if (key.startsWith(host + "#")) {
                        waiting.add(mPending.remove(key));
                    }
                }
            }
            if (changed && mListeners.containsKey(host)) {
                listeners.addAll(mListeners.get(host));
            }
        }
        for (HekrMsgCallback callback : waiting) {
            callback.onError(code, message);
        }
        for (HekrClientListener listener : listeners) {
            if (up) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }

    private class HostListener extends WebSocketListener {
        private final String mHost;

        HostListener(String host) {
            mHost = host;
        }

        @Override
        public void onOpen(final WebSocket webSocket, Response response) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStatus(mHost, webSocket, true, 0, null);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFrame(mHost, text);
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(final WebSocket webSocket, final int code, final String reason) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStatus(mHost, webSocket, false, code, "Connection closed: " + reason);
                }
            });
        }

        @Override
        public void onFailure(final WebSocket webSocket, final Throwable t,
                              final Response response) {
            LogUtil.e(TAG, "Connection to " + mHost + " failed: " + t);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStatus(mHost, webSocket, false, response != null ? response.code() : -1,
                            String.valueOf(t.getMessage()));
                }
            });
        }
    }
}
