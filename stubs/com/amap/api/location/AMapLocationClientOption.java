// Stand-in for the map vendor's location SDK options: only the mode (which providers to ask) takes effect.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    public enum AMapLocationProtocol {
        HTTP, HTTPS
    }

    public enum GeoLanguage {
        DEFAULT, ZH, EN
    }

    private AMapLocationMode mLocationMode = AMapLocationMode.Hight_Accuracy;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        mLocationMode = mode;
        return this;
    }

    AMapLocationMode getLocationMode() {
        return mLocationMode;
    }

    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
        return this;
    }

    public AMapLocationClientOption setHttpTimeOut(long timeOut) {
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        return this;
    }

    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        return this;
    }

    public static void setLocationProtocol(AMapLocationProtocol protocol) {
    }

    public AMapLocationClientOption setSensorEnable(boolean sensorEnable) {
        return this;
    }

    public AMapLocationClientOption setWifiScan(boolean wifiScan) {
        return this;
    }

    public AMapLocationClientOption setLocationCacheEnable(boolean cacheEnable) {
        return this;
    }

    public AMapLocationClientOption setGeoLanguage(GeoLanguage language) {
        return this;
    }
}
