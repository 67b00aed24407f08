package me.welvelor.web;

/**
 * Called with a sender address and message text.
 */
public interface ConfigCallback {
    void onReceive(String address, String message);
}
