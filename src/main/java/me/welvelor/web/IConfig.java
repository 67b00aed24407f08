/*
 * Declares configuration calls that take JSON plus SSID and password, a stop call, and a UDP send.
 */
package me.welvelor.web;

public interface IConfig {

    String softAP(String json, String ssid, String pwd);

    int startConfig(String json, String ssid, String pwd, ConfigCallback callback);

    void stopConfig();

    void sendUdp(int times, String ip, int port, String deviceId);
}
