/*
 * Adds nothing to WebChromeClient; HekrWebView installs it through setUserWebChromeClient.
 */
package me.welvelor.hekrweb;

import android.webkit.WebChromeClient;

class CWebChromeClient extends WebChromeClient {
}
