/*
 * A CommonUdpConn variant with its own lazy singleton whose socket is a MulticastSocket. All
 * sending and receiving comes from the base class.
 */
package me.welvelor.web.config;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

/**
 * A UDP socket for sending to multicast groups.
 */
public class MulticastUdpConn extends CommonUdpConn {
    private static MulticastUdpConn mInstance;

    private MulticastUdpConn() {
    }

    public static synchronized MulticastUdpConn getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MulticastUdpConn();
        }
        return mInstance;
    }

    @Override
    DatagramSocket createSocket() throws IOException {
        // Binds to any free local port, like the base socket.
        return new MulticastSocket();
    }
}
