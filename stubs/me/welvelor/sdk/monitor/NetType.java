// Stands in for the device-cloud SDK: the kind of network the device is connected through.
package me.welvelor.sdk.monitor;

public enum NetType {
    WIFI, MOBILE, OTHER, NONE
}
