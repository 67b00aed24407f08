/*
 * Callbacks that a host implements for page requests and page load events. JSON payloads arrive as
 * JSONObject, while simple arguments arrive as plain values. Several method names equal handler
 * names used by HekrWebDirect, such as play, login and setConnectHosts.
 */
package me.welvelor.web;

import org.json.JSONObject;

public interface HekrWebStatusListener {

    void play(String url);

    void openURL(String url);

    void log(String message);

    void setStatusBarColor(String color);

    void initSDK(JSONObject jsonObject);

    void enableLAN(JSONObject jsonObject);

    void login(JSONObject jsonObject);

    void logout(JSONObject jsonObject);

    void getLocation();

    void oauthBind(JSONObject jsonObject);

    void setDomain(JSONObject jsonObject);

    void onPageStarted(String url);

    void onPageFinished(String url);

    void onGetBackgroundColor(String color);

    /**
     * count is an int here, while HekrWebDirect.takePhoto carries count as a string in its JSON.
     */
    void takePhoto(String key, int count);

    void scanQRCode(String key);

    void upgradeH5(String tag, String url, String md5, long size);

    void jumpToControl(JSONObject jsonObject);

    void onAllPageClose();

    void createLogZip(String password);

    void startOtherApp(String url);

    void setConnectHosts(JSONObject jsonObject);

    void openFingerPrint(int key);
}
