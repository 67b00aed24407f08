// Stands in for the device-cloud SDK: hears LAN control switched and LAN devices change.
package me.welvelor.sdk.inter;

public interface HekrLANStatusListener {
    void onStatusChanged(boolean on);

    void onDeviceStatusChanged(String tid);

    void onDeviceStatusError(String tid, int code, String message);
}
