package me.welvelor.web.config;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.welvelor.support.utils.LogUtil;
import me.welvelor.web.ConfigCallback;
import me.welvelor.web.utils.NetworkUtil;

import org.json.JSONObject;

/**
 * Device Wi-Fi set-up: sends the SSID, password and PIN code as JSON text to the devices every
 * mInterval ms until stopped, and reports each datagram the devices answer with.
 * Normal set-up goes by broadcast and multicast, soft AP set-up to the device's own access point.
 */
public class SeparatedDeviceConfig {
    private static final String TAG = SeparatedDeviceConfig.class.getSimpleName();

    // Settings. A null broadcast host means the Wi-Fi subnet's broadcast address, a null soft AP
    // host the Wi-Fi gateway (the device while the phone is on its access point).
    public static String mBroadcastHost = null;
    public static int mBroadcastPort = 10000;
    public static String mMulticastHost = "239.255.0.1";
    public static int mMulticastPort = 10000;
    public static String mSoftApHost = null;
    public static int mSoftApPort = 10000;
    /**
     * The delay in ms between the end of one send round and the start of the next. It is read when
     * a run starts.
     */
    public static long mInterval = 500;

    private ScheduledExecutorService mExecutor;
    private CommonUdpConn[] mConns = new CommonUdpConn[0];
    private ConfigCallback mListener;

    /**
     * The context is not kept; each start method takes its own.
     */
    public SeparatedDeviceConfig(Context context) {
    }

    public void startConfig(Context context, Map<String, String> params, ConfigCallback callback) {
        String broadcastHost = mBroadcastHost != null ? mBroadcastHost : NetworkUtil.getBroadcastAddress(context);
        start(params, callback,
                new CommonUdpConn[]{BroadcastUdpConn.getInstance(context), MulticastUdpConn.getInstance(context)},
                new String[]{broadcastHost != null ? broadcastHost : "255.255.255.255", mMulticastHost},
                new int[]{mBroadcastPort, mMulticastPort});
    }

    public void startSoftAPConfig(Context context, Map<String, String> params, ConfigCallback callback) {
        // The host may stay null here. The send loop then logs a warning each round instead of
        // sending.
        String host = mSoftApHost != null ? mSoftApHost : NetworkUtil.getGatewayAddress(context);
        start(params, callback, new CommonUdpConn[]{CommonUdpConn.getInstance(context)},
                new String[]{host}, new int[]{mSoftApPort});
    }

    private synchronized void start(Map<String, String> params, final ConfigCallback callback,
                                    final CommonUdpConn[] conns, final String[] hosts, final int[] ports) {
        // Any earlier run of this instance stops first. The conns are singletons, so other
        // instances share them.
        stopConfig();
        // The same text goes out every round, and it is also the text used to drop our own echo.
        final String message = new JSONObject(params).toString();
        // A conn may hear its own broadcast: only other datagrams are answers.
        mListener = new ConfigCallback() {
            @Override
            public void onReceive(String address, String answer) {
                if (!message.equals(answer)) {
                    callback.onReceive(address, answer);
                }
            }
        };
        mConns = conns;
        // start does nothing for a conn that is already open, so shared sockets are reused as they
        // are.
        for (CommonUdpConn conn : conns) {
            conn.start();
            conn.addOnReceiveListener(mListener);
        }
        // A new executor is made for each run, because stop shuts the old one down for good.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first round goes out at once, with an initial delay of 0.
        mExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < conns.length; i++) {
                    if (hosts[i] != null) {
                        conns[i].send(message, hosts[i], ports[i]);
                    } else {
                        LogUtil.w(TAG, "No address to send the set-up to");
                    }
                }
            }
        }, 0, mInterval, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopConfig() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        // The sockets stay open after stop; only this run's listener is removed.
        for (CommonUdpConn conn : mConns) {
            conn.removeOnReceiveListener(mListener);
        }
        mConns = new CommonUdpConn[0];
        mListener = null;
    }
}
