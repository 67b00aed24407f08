/*
 * Contract for a web container: set it up with a host and a ViewGroup, load or reset URLs, take in
 * results such as scan, photo, location and fingerprint, forward notifications and back presses,
 * and tear it down.
 */
package me.welvelor.web;

import android.view.ViewGroup;

public interface IHekrWeb {
    void init(HekrWebInterface webInterface, ViewGroup container);

    void fingerPrintResult(boolean result);

    void backSystemInfo(String result);

    void backScan(String qrKey, String qrCode);

    void backPhoto(String photoId, String data);

    void initUrl(String url);

    void setmHekrWebStatusListener(HekrWebStatusListener hekrWebStatusListener);

    void onNotification(String channel, String data);

    void onBackPressed();

    void onDestroy();

    void backLocation(double longitude, double latitude, int errorCode, String errorMessage);

    void reset();

    void loadNewUrl(String webUrl, String localKey);

    void createLogZip(String zipPath);
}
