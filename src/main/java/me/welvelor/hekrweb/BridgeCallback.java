/*
 * One reply value; HekrWebBridge1 passes a JSONObject or raw String.
 */
package me.welvelor.hekrweb;

interface BridgeCallback {
    void callback(Object data);
}
