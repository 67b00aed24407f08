// Stands in for the device-cloud SDK: a device control page client.
package me.welvelor.sdk;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.inter.HekrWebActionListener;
import me.welvelor.sdk.web.HekrWebInterface;
import me.welvelor.sdk.web.WebControlType;

public interface IHekrWebClient {
    void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean bean);

    void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean bean,
                     String pushJsonMessage);

    void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean bean,
                     String pushJsonMessage, boolean useCache);

    void init(HekrWebInterface webInterface, ViewGroup viewGroup, HekrWebBean bean);

    void init(HekrWebInterface webInterface, ViewGroup viewGroup, HekrWebBean bean,
              String pushJsonMessage);

    void init(HekrWebInterface webInterface, ViewGroup viewGroup, HekrWebBean bean,
              String pushJsonMessage, boolean useCache);

    void setWebActionListener(HekrWebActionListener listener);

    void load();

    void reload(String pushJsonMessage);

    void reload(HekrWebBean bean);

    void reload(HekrWebBean bean, String pushJsonMessage);

    void refresh();

    void putExtraMessages(Map<String, Object> extraMessages);

    Map<String, Object> getExtraMessages();

    void useCache(boolean useCache);

    void setControlType(WebControlType type);

    HekrWebBean getHekrWebBean();

    boolean hasInitialized();

    void setRunVirtual(boolean isVirtual);

    boolean getRunVirtual();

    void backAliPayResult(String key, String resultInfo, String resultStatus);

    void backScanQRCode(String key, String result);

    void backWxPayResult(String key, String desc, int code);

    void notifyActivityResult(int requestCode, int resultCode, Intent data);

    void notifyFingerPrintResult(boolean success);

    void notifyBackPressed();

    void notifyPhoto(String key, String imageBase64);

    void reset();

    void destroy();

    View getWebView();
}
