// Stands in for the device-cloud SDK: one device of a group and the cloud host it is connected to.
package me.welvelor.sdk.entity;

public class DeviceInfoInGroupBean {
    private String mCtrlKey;
    private String mDevTid;
    private String mConnectHost;

    public void setCtrlKey(String ctrlKey) {
        mCtrlKey = ctrlKey;
    }

    public void setDevTid(String devTid) {
        mDevTid = devTid;
    }

    public String getConnectHost() {
        return mConnectHost;
    }

    public void setConnectHost(String connectHost) {
        mConnectHost = connectHost;
    }
}
