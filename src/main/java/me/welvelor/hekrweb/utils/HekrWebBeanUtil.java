/*
 * Builds a control page URL from an HekrWebBean by merging its params with device and environment
 * values as query parameters.
 */
package me.welvelor.hekrweb.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.utils.HekrLanguageUtil;

public class HekrWebBeanUtil {

    /**
     * The control page URL with the bean's params, device ids, host, domain and language as
     * query parameters; null without a page URL.
     */
    public static String convertToUrl(HekrWebBean bean, String push, boolean runVirtual) {
        if (bean == null || TextUtils.isEmpty(bean.getH5Url())) {
            return null;
        }
        // A LinkedHashMap keeps insertion order, so bean params come first and then devTid and the
        // rest. A later put on an existing key replaces the value but keeps that key's original
        // position.
        Map<String, Object> query = new LinkedHashMap<>();
        if (bean.getParams() != null) {
            query.putAll(bean.getParams());
        }
        query.put("devTid", bean.getDevTid());
        if (bean.getType() == DeviceType.DEVICE_SUB) {
            query.put("subDevTid", bean.getSubDevTid());
        }
        query.put("host", bean.getHost());
        query.put("domain", bean.getDomain());
        // A lang already in the bean's params is kept, and only a missing or null one gets the app
        // language tag.
        if (query.get("lang") == null) {
            query.put("lang", HekrLanguageUtil.getLanguageTag(HekrSDK.getContext()));
        }
        if (runVirtual) {
            query.put("runVirtual", "true");
        }
        if (!TextUtils.isEmpty(push)) {
            query.put("push", push);
        }
        Uri.Builder builder = Uri.parse(bean.getH5Url()).buildUpon();
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            // Null values, such as a missing subDevTid, are left out rather than sent as the text
            // null.
            if (entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
            }
        }
        return builder.build().toString();
    }
}
