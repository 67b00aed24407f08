/*
 * Exposes device setup and network queries to JavaScript running in an XWalkView, and pushes
 * events back to the page. The constructor initialises the network monitor, starts the three
 * shared UDP connections, and registers a Wi-Fi observer and a UDP receive listener. Those two
 * listeners, and the callbacks passed by config and softAp, wrap each result as JSON and route it
 * through _dispatchMessage. _dispatchMessage fires a DOM CustomEvent on the main thread. destroy
 * undoes the constructor's registrations and stops the connections, so it should be called once
 * when the bridge is no longer used.
 */
package me.welvelor.web;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.Serializable;
import java.util.HashMap;

import me.welvelor.support.utils.LogUtil;
import me.welvelor.web.config.BroadcastUdpConn;
import me.welvelor.web.config.CommonUdpConn;
import me.welvelor.web.config.MulticastUdpConn;
import me.welvelor.web.config.SeparatedDeviceConfig;
import me.welvelor.web.utils.BridgeUtil;
import me.welvelor.web.utils.NetObservable;
import me.welvelor.web.utils.NetworkMonitor;
import me.welvelor.web.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

class ConfigBridge implements Serializable {

    private static final String TAG = "ConfigBridge";
    private Context mContext;
    private XWalkView mXWalkView;
    private Handler mHandler;
    /**
     * Runs the setup sessions started by config and softAp; stop and destroy end them through
     * stopConfig.
     */
    private SeparatedDeviceConfig mDeviceConfig;
    /**
     * Kept so that destroy can remove this same observer from the monitor.
     */
    private NetObservable mNetObservable;
    private ConfigCallback mConfigCallback;

    ConfigBridge(Context context, XWalkView xWalkView) {
        // Main-looper handler; every view call is posted here, whatever thread triggers a
        // dispatch.
        mHandler = new Handler(context.getMainLooper());
        mXWalkView = xWalkView;
        // The context comes from the view, not from the parameter, which only supplies the looper.
        mContext = xWalkView.getContext();

        // The monitor is initialised before the observer is added and monitoring is started below.
        NetworkMonitor.getInstance().init(mContext);

        // These connections come from getInstance(mContext); destroy stops them through the same
        // calls.
        BroadcastUdpConn.getInstance(mContext).start();
        MulticastUdpConn.getInstance(mContext).start();
        CommonUdpConn.getInstance(mContext).start();

        mDeviceConfig = new SeparatedDeviceConfig(mContext);

        // Turns each Wi-Fi change into an onWifiChanged event whose detail is the JSON string
        // {type, effectiveType}.
        mNetObservable = new NetObservable() {
            @Override
            public void onWifiChanged(String type, String effectiveType) {
                Log.d(TAG, "On wifi changed");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", type);
                    jsonObject.put("effectiveType", effectiveType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _dispatchMessage("onWifiChanged", jsonObject.toString());
            }
        };

        // The observer is added before startMonitor, so it is in place when monitoring begins.
        NetworkMonitor.getInstance().add(mNetObservable);
        NetworkMonitor.getInstance().startMonitor();

        // Stored in a field so destroy can remove this exact listener; a new anonymous instance
        // would not match it.
        mConfigCallback = new ConfigCallback() {
            @Override
            public void onReceive(String address, String message) {
                Log.d(TAG, "Receive: " + address + "=>" + message);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("address", address);
                    jsonObject.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _dispatchMessage("onUdpMessage", jsonObject.toString());
            }
        };
        CommonUdpConn.getInstance(mContext).addOnReceiveListener(mConfigCallback);
    }

    /**
     * Builds a javascript: URL that creates a CustomEvent called name, with data as its detail,
     * and dispatches it on document. Example: name "onUdpMessage" yields new
     * CustomEvent('onUdpMessage') and initCustomEvent('onUdpMessage', false, false, '<escaped
     * data>'). data is double-escaped because it sits inside a single-quoted JS string inside a
     * URL. name is inserted unescaped, so it must be a plain identifier.
     */
    private void _dispatchMessage(String name, String data) {
        final String javascriptCommand = String.format("javascript:" +
                "var event = new CustomEvent('%s');" +
                "event.initCustomEvent('%s', false, false, '%s');" +
                "document.dispatchEvent(event);", name, name, BridgeUtil.doubleEscapeString(data));

        // loadUrl runs on the main looper. An exception thrown there is printed and the event is
        // dropped without retry.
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

    /**
     * Passes the page's credentials and pin code to SeparatedDeviceConfig under the keys ssid,
     * password and pinCode. Each reply fires onConfigDevice with detail {address, message}, so
     * results reach the page only as events.
     */
    @JavascriptInterface
    public void config(String ssid, String password, String pinCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ssid", ssid);
        params.put("password", password);
        params.put("pinCode", pinCode);
        mDeviceConfig.startConfig(mContext, params, new ConfigCallback() {
            @Override
            public void onReceive(String address, String message) {
                Log.d(TAG, "Receive: " + address + "=>" + message);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("address", address);
                    jsonObject.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _dispatchMessage("onConfigDevice", jsonObject.toString());
            }
        });
    }

    /**
     * Same flow as config, but through startSoftAPConfig. Replies use the same onConfigDevice
     * event name, so the event alone does not tell the page which mode produced it.
     */
    @JavascriptInterface
    public void softAp(String ssid, String password, String pinCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ssid", ssid);
        params.put("password", password);
        params.put("pinCode", pinCode);
        mDeviceConfig.startSoftAPConfig(mContext, params, new ConfigCallback() {
            @Override
            public void onReceive(String address, String message) {
                Log.d(TAG, "Receive: " + address + "=>" + message);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("address", address);
                    jsonObject.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _dispatchMessage("onConfigDevice", jsonObject.toString());
            }
        });
    }

    /**
     * Ends the running setup session only; the UDP connections and listeners stay active until
     * destroy.
     */
    @JavascriptInterface
    public void stop() {
        mDeviceConfig.stopConfig();
    }

    @JavascriptInterface
    public void send(String message, String hostAndPort) {
        try {
            if (hostAndPort == null) return;
            String[] parts = hostAndPort.split(":");
            if (parts.length == 2) {
                String host = parts[0];
                int port = Integer.parseInt(parts[1]);
                CommonUdpConn.getInstance(mContext).send(message, host, port);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns JSON {SSID, BSSID, channel}; all three stay empty strings when Wi-Fi is not
     * connected. channel is "5" or "2.4", with the 5 GHz check made first, and stays empty if
     * neither band check matches.
     */
    @JavascriptInterface
    public String getSSID() {
        String currentSSID = "";
        String currentBSSID = "";
        String channel = "";
        if (NetworkUtil.isWifiConnected(mContext)) {
            currentSSID = NetworkUtil.getCurrentSSID(mContext);
            currentBSSID = NetworkUtil.getCurrentBSSID(mContext);
            if (NetworkUtil.isWifi5G(mContext)) {
                channel = "5";
            } else if (NetworkUtil.isWifi24G(mContext)) {
                channel = "2.4";
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SSID", currentSSID);
            jsonObject.put("BSSID", currentBSSID);
            jsonObject.put("channel", channel);
            Log.d(TAG, "Get SSID json: " + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String getNetworkStatus() {
        // Reads the monitor's current state synchronously and returns the same {type,
        // effectiveType} shape that onWifiChanged events carry.
        Pair<String, String> netType = NetworkMonitor.getInstance().getNetType();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", netType.first);
            jsonObject.put("effectiveType", netType.second);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public void jumpToWifiSettings() {
        try {
            // Opens the system Wi-Fi settings screen; a failure to start the activity is caught
            // and printed.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses the constructor: it stops any setup session, unregisters both listeners, then stops
     * the three UDP connections in the order they were started.
     */
    public void destroy() {
        if (mDeviceConfig != null) {
            mDeviceConfig.stopConfig();
        }
        NetworkMonitor.getInstance().remove(mNetObservable);
        CommonUdpConn.getInstance(mContext).removeOnReceiveListener(mConfigCallback);
        BroadcastUdpConn.getInstance(mContext).stop();
        MulticastUdpConn.getInstance(mContext).stop();
        CommonUdpConn.getInstance(mContext).stop();
    }
}
