/*
 * Callback for network changes, taking a type and an effective type.
 */
package me.welvelor.web.utils;

public interface NetObservable {
    void onWifiChanged(String type, String effectiveType);
}
