/*
 * Carries one device's fields as plain strings plus two nested types: DcInfoBean for the data
 * centre host and GateWaySubDeviceBean for a device behind a gateway. Any field whose setter is
 * never called stays null, so readers must check each one, including the nested beans. Nothing
 * here validates, links or copies values between the top-level fields and the nested ones.
 */
package me.welvelor.cos.entity;

/**
 * A device as the page sends it to jumpToControl; fastjson fills it through the setters.
 */
public class DeviceBean {

    private String devTid;
    private String ctrlKey;
    private String productPublicKey;
    private String devType;
    /**
     * androidH5Page and androidPageZipURL are stored independently; nothing here checks that
     * either is set or well formed.
     */
    private String androidH5Page;
    private String androidPageZipURL;
    /**
     * DcInfoBean is also the data centre type of GroupBean and its DeviceInGroup, so a change to
     * it reaches all three.
     */
    private DcInfoBean dcInfo;
    /**
     * Its devTid, productPublicKey and page fields are separate from the top-level fields of the
     * same names, and the two sets may hold different values.
     */
    private GateWaySubDeviceBean gateWaySubDeviceBean;
    /**
     * Kept as one unparsed String, so keys that no field maps can still be read from the raw JSON.
     */
    private String origin;

    public String getDevTid() {
        return devTid;
    }

    public void setDevTid(String devTid) {
        this.devTid = devTid;
    }

    public String getCtrlKey() {
        return ctrlKey;
    }

    public void setCtrlKey(String ctrlKey) {
        this.ctrlKey = ctrlKey;
    }

    public String getProductPublicKey() {
        return productPublicKey;
    }

    public void setProductPublicKey(String productPublicKey) {
        this.productPublicKey = productPublicKey;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getAndroidH5Page() {
        return androidH5Page;
    }

    public void setAndroidH5Page(String androidH5Page) {
        this.androidH5Page = androidH5Page;
    }

    public String getAndroidPageZipURL() {
        return androidPageZipURL;
    }

    public void setAndroidPageZipURL(String androidPageZipURL) {
        this.androidPageZipURL = androidPageZipURL;
    }

    public DcInfoBean getDcInfo() {
        return dcInfo;
    }

    public void setDcInfo(DcInfoBean dcInfo) {
        this.dcInfo = dcInfo;
    }

    public GateWaySubDeviceBean getGateWaySubDeviceBean() {
        return gateWaySubDeviceBean;
    }

    public void setGateWaySubDeviceBean(GateWaySubDeviceBean gateWaySubDeviceBean) {
        this.gateWaySubDeviceBean = gateWaySubDeviceBean;
    }

    /**
     * The device JSON exactly as the page sent it.
     */
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * The data centre a device or group is served by.
     */
    public static class DcInfoBean {

        /**
         * The only data centre field kept; DCUtil.getHost reads it and yields null when the
         * DcInfoBean itself is null.
         */
        private String connectHost;

        public String getConnectHost() {
            return connectHost;
        }

        public void setConnectHost(String connectHost) {
            this.connectHost = connectHost;
        }
    }

    /**
     * A sub-device behind a gateway: its page and keys, and the gateway it hangs off.
     */
    public static class GateWaySubDeviceBean {

        private String devTid;
        /**
         * The parent pair sits beside the sub-device's own devTid; there is no ctrlKey for the
         * sub-device itself, only parentCtrlKey.
         */
        private String parentDevTid;
        private String parentCtrlKey;
        private String productPublicKey;
        private String androidH5Page;
        private String androidPageZipURL;

        public String getDevTid() {
            return devTid;
        }

        public void setDevTid(String devTid) {
            this.devTid = devTid;
        }

        public String getParentDevTid() {
            return parentDevTid;
        }

        public void setParentDevTid(String parentDevTid) {
            this.parentDevTid = parentDevTid;
        }

        public String getParentCtrlKey() {
            return parentCtrlKey;
        }

        public void setParentCtrlKey(String parentCtrlKey) {
            this.parentCtrlKey = parentCtrlKey;
        }

        public String getProductPublicKey() {
            return productPublicKey;
        }

        public void setProductPublicKey(String productPublicKey) {
            this.productPublicKey = productPublicKey;
        }

        public String getAndroidH5Page() {
            return androidH5Page;
        }

        public void setAndroidH5Page(String androidH5Page) {
            this.androidH5Page = androidH5Page;
        }

        public String getAndroidPageZipURL() {
            return androidPageZipURL;
        }

        public void setAndroidPageZipURL(String androidPageZipURL) {
            this.androidPageZipURL = androidPageZipURL;
        }
    }
}
