/*
 * Handler given a message parsed from JavaScript, plus a callback that is null when JavaScript
 * expects no reply.
 */
package me.welvelor.web;

interface BridgeHandler {
    void handle(Object data, BridgeCallback callback);
}
