/*
 * Owns one DatagramSocket per singleton. start opens it through the overridable createSocket and
 * starts a thread that reads datagrams and passes each one, decoded as UTF-8, to every registered
 * ConfigCallback. send writes UTF-8 text to a host and port, and stop closes the socket, which
 * ends the reader thread. Subclasses change only the kind of socket. Listeners live in a
 * copy-on-write list, so adding or removing them from other threads does not disturb a delivery in
 * progress.
 */
package me.welvelor.web.config;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welvelor.support.utils.LogUtil;
import me.welvelor.web.ConfigCallback;

/**
 * A UDP socket on a free local port: sends text datagrams and tells its listeners of each
 * datagram received, with its sender as "host:port".
 */
public class CommonUdpConn {
    private static final String TAG = CommonUdpConn.class.getSimpleName();
    private static CommonUdpConn mInstance;

    private final List<ConfigCallback> mListeners = new CopyOnWriteArrayList<>();
    private DatagramSocket mSocket;

    CommonUdpConn() {
    }

    public static synchronized CommonUdpConn getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CommonUdpConn();
        }
        return mInstance;
    }

    DatagramSocket createSocket() throws IOException {
        return new DatagramSocket();
    }

    public synchronized void start() {
        // A second start while the socket is open does nothing, so several users share one running
        // socket.
        if (mSocket != null) {
            return;
        }
        try {
            mSocket = createSocket();
        } catch (IOException e) {
            LogUtil.e(TAG, "Open socket failed: " + e.getMessage());
            return;
        }
        // The reader gets the socket object itself. After stop and a fresh start, the old thread
        // still sees its own closed socket and exits.
        final DatagramSocket socket = mSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, getClass().getSimpleName()).start();
    }

    public synchronized void stop() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    public void send(String message, String host, int port) {
        // The field is read once into a local because stop may null it from another thread during
        // the send.
        DatagramSocket socket = mSocket;
        if (socket == null) {
            LogUtil.w(TAG, "Not started, dropped a message to " + host + ":" + port);
            return;
        }
        try {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        } catch (IOException e) {
            LogUtil.e(TAG, "Send to " + host + ":" + port + " failed: " + e.getMessage());
        }
    }

    public void addOnReceiveListener(ConfigCallback listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnReceiveListener(ConfigCallback listener) {
        mListeners.remove(listener);
    }

    private void receive(DatagramSocket socket) {
        // One 64 KiB buffer is reused. Each packet's length bounds the string, so leftovers from a
        // longer earlier datagram are not read.
        byte[] buffer = new byte[64 * 1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // Closing the socket makes receive throw, which ends the loop.
                break;
            }
            String address = packet.getAddress().getHostAddress() + ":" + packet.getPort();
            String message = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                    StandardCharsets.UTF_8);
            for (ConfigCallback listener : mListeners) {
                listener.onReceive(address, message);
            }
        }
    }
}
