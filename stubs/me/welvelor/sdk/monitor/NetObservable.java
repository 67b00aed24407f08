// Stands in for the device-cloud SDK: an observer of network connectivity.
package me.welvelor.sdk.monitor;

public interface NetObservable {
    void onNetOn();

    void onNetOff();
}
