package me.welvelor.cos.utils;

import me.welvelor.cos.entity.DeviceBean;

public class DCUtil {

    /**
     * The connect host of a data centre; null leaves the client on its default host.
     */
    public static String getHost(DeviceBean.DcInfoBean dcInfo) {
        // Null-safe, so callers can pass a missing dcInfo straight through.
        return dcInfo == null ? null : dcInfo.getConnectHost();
    }
}
