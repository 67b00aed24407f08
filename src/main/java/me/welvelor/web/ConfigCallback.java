package me.welvelor.web;

public interface ConfigCallback {
    void onReceive(String ip, String message);
}
