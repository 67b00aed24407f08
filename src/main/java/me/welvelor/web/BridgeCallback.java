/*
 * Single-method callback through which bridge handlers return one result value to Java callers or
 * back to JavaScript.
 */
package me.welvelor.web;

interface BridgeCallback {
    void callback(Object data);
}
