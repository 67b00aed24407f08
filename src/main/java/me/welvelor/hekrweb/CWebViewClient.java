/*
 * Adds nothing to WebViewClient; HekrWebView installs it through setUserWebViewClient.
 */
package me.welvelor.hekrweb;

import android.webkit.WebViewClient;

class CWebViewClient extends WebViewClient {
}
