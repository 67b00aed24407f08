// Stand-in for the push service: hands out a client id per channel and delivers the messages a test gives it.
package com.push;

import android.content.Context;

import java.util.UUID;

public class PushClient {

    public interface Receiver {
        void onMessage(String message);
    }

    private static Receiver mReceiver;

    public static void register(Context context, String channel, Receiver receiver) {
        mReceiver = receiver;
    }

    public static String getClientId(Context context, String channel) {
        return UUID.nameUUIDFromBytes((context.getPackageName() + channel).getBytes()).toString();
    }

    /**
     * Pushes a message to the registered receiver; false when nothing is registered.
     */
    public static boolean deliver(String message) {
        if (mReceiver == null) {
            return false;
        }
        mReceiver.onMessage(message);
        return true;
    }
}
