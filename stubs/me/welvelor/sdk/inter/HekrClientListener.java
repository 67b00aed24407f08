// Stands in for the device-cloud SDK: hears the cloud connection come and go.
package me.welvelor.sdk.inter;

public interface HekrClientListener {
    void onConnected();

    void onDisconnected();
}
