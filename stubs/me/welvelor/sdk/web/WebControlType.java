// Stands in for the device-cloud SDK: which path a control page's commands take.
package me.welvelor.sdk.web;

public enum WebControlType {
    TYPE_CLOUD, TYPE_LAN, TYPE_CLOUD_OTHERWISE_LAN, TYPE_LAN_OTHERWISE_CLOUD,
    TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD
}
