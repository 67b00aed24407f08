// Stands in for the device-cloud SDK: what a control page asks of its host screen.
package me.welvelor.sdk.inter;

import org.json.JSONObject;

public interface HekrWebActionListener {
    void onPageStarted(String url);

    void onPageFinished(String url);

    void scanQRCode(String key);

    boolean shouldOverrideUrlLoading(String url);

    void onGetBackgroundColor(String backgroundColor);

    void takePhoto(String key);

    void aliPay(String base64Data, String callback);

    void wxPay(String data, String callback);

    void onAllPageClosed();

    void screenShot();

    void onJumpNative(String key);

    void onConsoleError(String message, int lineNumber, String sourceId);

    void onProgressChanged(int progress);

    void onPageError(int code, String message);

    void openScan(int code);

    void openPage(String page, JSONObject data);

    void openFingerPrint(int type);
}
