package me.welvelor.web;

import android.view.ViewGroup;

public interface IHekrWeb {
    void init(HekrWebInterface webInterface, ViewGroup container);

    void fingerPrintResult(boolean result);

    void backSystemInfo(String model);

    void backScan(String url, String result);

    void backPhoto(String url, String result);

    void initUrl(String url);

    void setmHekrWebStatusListener(HekrWebStatusListener hekrWebStatusListener);

    void onNotification(String obj, String title);

    void onBackPressed();

    void onDestroy();

    void backLocation(double longitude, double latitude, int type, String address);

    void reset();

    void loadNewUrl(String domainName, String url);

    void createLogZip(String zipPath);
}
