// Stands in for the device-cloud SDK: the LAN control switch and its listeners.
package me.welvelor.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welvelor.sdk.inter.HekrLANStatusListener;

public class HekrLANControl {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<HekrLANStatusListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mEnabled;

    public boolean isLANControlEnabled() {
        return mEnabled;
    }

    public void enableLANControl(final boolean enable) {
        if (mEnabled == enable) {
            return;
        }
        mEnabled = enable;
        for (final HekrLANStatusListener listener : mListeners) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChanged(enable);
                }
            });
        }
    }

    public void addLANStatusChangeListener(HekrLANStatusListener listener) {
        mListeners.add(listener);
    }

    public void removeLANStatusChangeListener(HekrLANStatusListener listener) {
        mListeners.remove(listener);
    }

    /** No LAN device discovery runs, so no device is known on the LAN. */
    public IHekrDeviceClient getDeviceClient(String tid) {
        return null;
    }
}
