/*
 * Reads the current Wi-Fi and connectivity state from the system services through the application
 * context. The SSID, BSSID and band helpers read the WifiManager's connection info. The address
 * helpers read its DHCP info, where addresses are ints with the first octet in the lowest byte.
 */
package me.welvelor.web.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {
    /**
     * The text getSSID gives when the SSID can't be read; it is treated as no SSID.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getCurrentSSID(Context context) {
        WifiInfo info = getWifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // getSSID wraps a UTF-8 name in double quotes, which are stripped here, so "Home" becomes
        // Home. The length check stops a lone quote character from reaching substring(1, 0).
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String getCurrentBSSID(Context context) {
        WifiInfo info = getWifiInfo(context);
        String bssid = info == null ? null : info.getBSSID();
        return bssid == null ? "" : bssid;
    }

    public static boolean isWifi5G(Context context) {
        int frequency = getFrequency(context);
        // With no Wi-Fi the frequency is 0, which falls in neither band.
        return frequency > 4900 && frequency < 5900;
    }

    public static boolean isWifi24G(Context context) {
        int frequency = getFrequency(context);
        return frequency > 2400 && frequency < 2500;
    }

    /**
     * The broadcast address of the Wi-Fi subnet, or null when it is not known.
     */
    public static String getBroadcastAddress(Context context) {
        DhcpInfo dhcp = getDhcpInfo(context);
        if (dhcp == null || dhcp.ipAddress == 0) {
            return null;
        }
        return intToAddress((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
    }

    /**
     * The Wi-Fi gateway (in soft AP set-up: the device itself), or null when it is not known.
     */
    public static String getGatewayAddress(Context context) {
        DhcpInfo dhcp = getDhcpInfo(context);
        // A zero gateway counts as unknown.
        return dhcp == null || dhcp.gateway == 0 ? null : intToAddress(dhcp.gateway);
    }

    private static String intToAddress(int address) {
        // The lowest byte comes first: 0x0101A8C0 gives 192.168.1.1.
        return (address & 0xff) + "." + (address >> 8 & 0xff) + "." + (address >> 16 & 0xff) + "."
                + (address >> 24 & 0xff);
    }

    private static int getFrequency(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? 0 : info.getFrequency();
    }

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager manager = getWifiManager(context);
        return manager == null ? null : manager.getConnectionInfo();
    }

    private static DhcpInfo getDhcpInfo(Context context) {
        WifiManager manager = getWifiManager(context);
        return manager == null ? null : manager.getDhcpInfo();
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
