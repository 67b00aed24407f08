// Stands in for the device-cloud SDK: tells observers when the network comes, goes or changes.
package me.welvelor.sdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.utils.NetworkUtil;

public class NetworkMonitor extends BroadcastReceiver {
    private static final NetworkMonitor mInstance = new NetworkMonitor();

    private final List<NetObservable> mObservables = new CopyOnWriteArrayList<>();
    private boolean mRegistered;
    private NetType mType;

    public static NetworkMonitor getInstance() {
        return mInstance;
    }

    public synchronized void add(NetObservable observable) {
        mObservables.add(observable);
        Context context = HekrSDK.getContext();
        if (!mRegistered && context != null) {
            mType = NetworkUtil.getConnectedType(context);
            context.registerReceiver(this,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegistered = true;
        }
    }

    public void remove(NetObservable observable) {
        mObservables.remove(observable);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetType type = NetworkUtil.getConnectedType(context);
        if (type == mType) {
            return;
        }
        mType = type;
        for (NetObservable observable : mObservables) {
            if (type != NetType.NONE) {
                observable.onNetOn();
            } else {
                observable.onNetOff();
            }
        }
    }
}
