// Stands in for the device-cloud SDK: the kinds of device a control page is opened for.
package me.welvelor.sdk;

public enum DeviceType {
    DEVICE_INDEPENDENT, DEVICE_GATE, DEVICE_SUB
}
