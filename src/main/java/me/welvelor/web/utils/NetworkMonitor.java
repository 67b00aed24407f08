/*
 * A process-wide monitor. init stores the application context, and startMonitor registers a
 * receiver for connectivity broadcasts on it. Each broadcast recomputes the network type with
 * getNetType and hands both strings to every registered NetObservable. If init has not run,
 * startMonitor does nothing. Observers sit in a copy-on-write list, so they can be added or
 * removed while a broadcast is being delivered.
 */
package me.welvelor.web.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welvelor.support.utils.LogUtil;

/**
 * Tells its observers the network type (type, effectiveType in the page's Network Information
 * terms) whenever the connection changes.
 */
public class NetworkMonitor {
    private static final String TAG = NetworkMonitor.class.getSimpleName();
    private static NetworkMonitor mInstance;

    private final List<NetObservable> mObservables = new CopyOnWriteArrayList<>();
    private Context mContext;
    /**
     * The context the receiver is registered on. It keeps startMonitor from registering twice on
     * the same context.
     */
    private Context mMonitoredContext;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Pair<String, String> netType = getNetType();
            LogUtil.d(TAG, "Network changed: " + netType.first + ", " + netType.second);
            for (NetObservable observable : mObservables) {
                observable.onWifiChanged(netType.first, netType.second);
            }
        }
    };

    public static synchronized NetworkMonitor getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkMonitor();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void add(NetObservable observable) {
        // Null and already-added observers are ignored.
        if (observable != null && !mObservables.contains(observable)) {
            mObservables.add(observable);
        }
    }

    public void remove(NetObservable observable) {
        mObservables.remove(observable);
    }

    public synchronized void startMonitor() {
        // Returns early when init has not run or the receiver is already registered on this
        // context.
        if (mContext == null || mMonitoredContext == mContext) {
            return;
        }
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mMonitoredContext = mContext;
    }

    public Pair<String, String> getNetType() {
        ConnectivityManager manager = mContext == null ? null
                : (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // With no active network, or one not yet connected, both values are none.
        if (info == null || !info.isConnected()) {
            return Pair.create("none", "none");
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                // Non-cellular links report 4g as their effective type, and only mobile links are
                // graded by subtype.
                return Pair.create("wifi", "4g");
            case ConnectivityManager.TYPE_ETHERNET:
                return Pair.create("ethernet", "4g");
            case ConnectivityManager.TYPE_MOBILE:
                return Pair.create("cellular", getCellularType(info.getSubtype()));
            default:
                return Pair.create("other", "4g");
        }
    }

    private static String getCellularType(int subtype) {
        // Maps a mobile subtype to 2g or 3g, and any other subtype falls to 4g. For example, HSPA
        // gives the pair cellular, 3g.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            default:
                return "4g";
        }
    }
}
