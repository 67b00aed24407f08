/*
 * Declares what a view must offer: URL loading, its Context and an IHekrWebClient.
 */
package me.welvelor.hekrweb;

import android.content.Context;

import me.welvelor.sdk.IHekrWebClient;

interface IWebView {
    void loadUrl(String url);

    Context getContext();

    IHekrWebClient getHekrWebClient();
}
