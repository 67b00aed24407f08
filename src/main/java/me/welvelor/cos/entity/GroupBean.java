/*
 * Holds a group's id, its data centre and its member devices as plain properties. Each member has
 * its own devTid, ctrlKey and data centre. The data centre type comes from DeviceBean, so both
 * classes share one shape for it.
 */
package me.welvelor.cos.entity;

import java.util.List;

/**
 * A device group as the page sends it to jumpToControl; fastjson fills it through the setters.
 */
public class GroupBean {

    private String groupId;
    private DeviceBean.DcInfoBean dcInfo;
    /**
     * Stays null rather than empty when no list is set, so check for null before iterating.
     */
    private List<DeviceInGroup> deviceList;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public DeviceBean.DcInfoBean getDcInfo() {
        return dcInfo;
    }

    public void setDcInfo(DeviceBean.DcInfoBean dcInfo) {
        this.dcInfo = dcInfo;
    }

    public List<DeviceInGroup> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<DeviceInGroup> deviceList) {
        this.deviceList = deviceList;
    }

    public static class DeviceInGroup {

        private String devTid;
        private String ctrlKey;
        /**
         * Each member has its own dcInfo, separate from the group's, so the two can differ.
         */
        private DeviceBean.DcInfoBean dcInfo;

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

        public DeviceBean.DcInfoBean getDcInfo() {
            return dcInfo;
        }

        public void setDcInfo(DeviceBean.DcInfoBean dcInfo) {
            this.dcInfo = dcInfo;
        }
    }
}
