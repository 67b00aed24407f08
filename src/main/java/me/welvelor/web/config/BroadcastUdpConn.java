/*
 * A CommonUdpConn variant whose socket has SO_BROADCAST set. It is kept as its own lazy singleton,
 * so it runs apart from the base instance.
 */
package me.welvelor.web.config;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * A UDP socket allowed to send to broadcast addresses.
 */
public class BroadcastUdpConn extends CommonUdpConn {
    private static BroadcastUdpConn mInstance;

    private BroadcastUdpConn() {
    }

    public static synchronized BroadcastUdpConn getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BroadcastUdpConn();
        }
        return mInstance;
    }

    @Override
    DatagramSocket createSocket() throws IOException {
        DatagramSocket socket = new DatagramSocket();
        // Without setBroadcast, sends to a broadcast address are refused.
        socket.setBroadcast(true);
        return socket;
    }
}
