// Stands in for the device-cloud SDK: a device reached directly on the LAN.
package me.welvelor.sdk;

import org.json.JSONObject;

import me.welvelor.sdk.inter.HekrMsgCallback;

public interface IHekrDeviceClient {
    boolean isOnline();

    void sendMessage(JSONObject message, HekrMsgCallback callback);
}
