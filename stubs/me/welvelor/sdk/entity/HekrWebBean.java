// Stands in for the device-cloud SDK: what a control page opens with.
package me.welvelor.sdk.entity;

import java.util.List;
import java.util.Map;

import me.welvelor.sdk.DeviceType;

public class HekrWebBean {
    private DeviceType mType;
    private String mH5Zip;
    private String mH5Url;
    private String mCtrlKey;
    private String mPpk;
    private String mDevTid;
    private String mSubDevTid;
    private String mDeviceInfo;
    private String mProtocol;
    private String mHost;
    private String mDomain;
    private Map<String, String> mParams;
    private List<DeviceInfoInGroupBean> mDevicesInGroup;
    private Map<String, Map<String, String>> mExtras;

    public DeviceType getType() {
        return mType;
    }

    public void setType(DeviceType type) {
        mType = type;
    }

    public String getH5Zip() {
        return mH5Zip;
    }

    public void setH5Zip(String h5Zip) {
        mH5Zip = h5Zip;
    }

    public String getH5Url() {
        return mH5Url;
    }

    public void setH5Url(String h5Url) {
        mH5Url = h5Url;
    }

    public String getCtrlKey() {
        return mCtrlKey;
    }

    public void setCtrlKey(String ctrlKey) {
        mCtrlKey = ctrlKey;
    }

    public String getPpk() {
        return mPpk;
    }

    public void setPpk(String ppk) {
        mPpk = ppk;
    }

    public String getDevTid() {
        return mDevTid;
    }

    public void setDevTid(String devTid) {
        mDevTid = devTid;
    }

    public String getSubDevTid() {
        return mSubDevTid;
    }

    public void setSubDevTid(String subDevTid) {
        mSubDevTid = subDevTid;
    }

    public String getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public void setParams(Map<String, String> params) {
        mParams = params;
    }

    public List<DeviceInfoInGroupBean> getDevicesInGroup() {
        return mDevicesInGroup;
    }

    public void setDevicesInGroup(List<DeviceInfoInGroupBean> devicesInGroup) {
        mDevicesInGroup = devicesInGroup;
    }

    /** Sub-device infos and protocols of a gateway page, keyed "subDevices" / "subProtocols". */
    public Map<String, Map<String, String>> getExtras() {
        return mExtras;
    }
}
