package me.welvelor.hekrweb;

/**
 * Handles one incoming message; callback is null when no reply is wanted.
 */
interface BridgeHandler {
    void handle(Object data, BridgeCallback callback);
}
