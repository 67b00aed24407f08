// Stands in for the device-cloud SDK: the answer to a message sent to a device.
package me.welvelor.sdk.inter;

public interface HekrMsgCallback {
    void onReceived(String data);

    void onTimeout();

    void onError(int code, String message);
}
