/*
 * Drives the `_Config` bridge against a fake device: a loopback UDP socket on a free port, with
 * every broadcast, multicast and soft-AP host and port in SeparatedDeviceConfig pointed at it.
 * setUp snapshots all public fields of SeparatedDeviceConfig before overwriting them, and tearDown
 * writes the snapshot back so other tests see the original values. Tests read what the bridge sent
 * with receive, reply from the socket with answer, and check the scripts that reached the page
 * through AppTestHelper. After each stop, assertStopped proves the bridge has gone quiet before
 * the next step starts.
 */
package me.welvelor.web;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.ui.MainActivity;
import me.welvelor.web.config.SeparatedDeviceConfig;

import static me.welvelor.cos.AppTestHelper.sent;
import static me.welvelor.cos.AppTestHelper.sentJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Device Wi-Fi set-up through `_Config`, with a device on a loopback UDP socket. */
@RunWith(RobolectricTestRunner.class)
public class ConfigBridgeTest {

    /**
     * Robolectric's application context, used for the Wi-Fi and connectivity services and for the
     * connectivity broadcast.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private MainActivity mActivity;
    private WebView mWebView;
    private ConfigBridge mConfig;
    /**
     * The fake device; it is bound in setUp and closed in tearDown.
     */
    private DatagramSocket mDevice;
    /**
     * Each public field of SeparatedDeviceConfig mapped to its value before setUp changed it;
     * tearDown restores from this map.
     */
    private final Map<Field, Object> mSettings = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // get(null) only works on static fields, so every public field of SeparatedDeviceConfig
        // must be static or setUp throws here.
        for (Field setting : SeparatedDeviceConfig.class.getFields()) {
            mSettings.put(setting, setting.get(null));
        }
        // Port 0 lets the system pick a free port, so parallel runs don't collide, and loopback
        // keeps all traffic on this machine.
        mDevice = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A 3000 ms receive timeout turns a datagram that never comes into a
        // SocketTimeoutException instead of a hung test.
        mDevice.setSoTimeout(3000);
        // All three paths end at the same socket, so whichever one the bridge uses, the test can
        // read it.
        SeparatedDeviceConfig.mBroadcastHost = "127.0.0.1";
        SeparatedDeviceConfig.mMulticastHost = "127.0.0.1";
        SeparatedDeviceConfig.mSoftApHost = "127.0.0.1";
        SeparatedDeviceConfig.mBroadcastPort = SeparatedDeviceConfig.mMulticastPort
                = SeparatedDeviceConfig.mSoftApPort = mDevice.getLocalPort();
        // mInterval is lowered to 100 for these tests; tearDown puts the original back.
        SeparatedDeviceConfig.mInterval = 100;
        mActivity = AppTestHelper.startMain().get();
        mWebView = AppTestHelper.mainWebView(mActivity);
        // The cast fails at once if `_Config` is bound to some other type.
        mConfig = (ConfigBridge) AppTestHelper.bridge(mWebView, "_Config");
    }

    @After
    public void tearDown() throws Exception {
        // The HekrWeb singleton is reset before the socket closes and before the static settings
        // are restored.
        HekrWeb.getInstance().reset();
        mDevice.close();
        for (Map.Entry<Field, Object> setting : mSettings.entrySet()) {
            setting.getKey().set(null, setting.getValue());
        }
    }

    /** Job 17. */
    @Test
    public void configSendsTheWifiToTheDeviceAndItsAnswerToThePage() throws Exception {
        // config must put ssid, password and pinCode into one JSON datagram.
        mConfig.config("Home", "secret", "1234");
        DatagramPacket setup = receive();
        JSONObject sent = new JSONObject(text(setup));
        assertEquals("Home", sent.getString("ssid"));
        assertEquals("secret", sent.getString("password"));
        assertEquals("1234", sent.getString("pinCode"));
        // The reply goes to the address the datagram came from, which is the bridge's own socket,
        // so the bridge can hear it.
        answer(setup, "{\"devTid\":\"D1\"}");
        JSONObject found = sentJson(mWebView, "onConfigDevice");
        assertEquals("127.0.0.1:" + mDevice.getLocalPort(), found.getString("address"));
        assertEquals("{\"devTid\":\"D1\"}", found.getString("message"));
        mConfig.stop();
        assertStopped();

        // Comparing the re-serialised JSON shows that softAp sends the same fields as config.
        mConfig.softAp("Home", "secret", "1234");
        DatagramPacket softAp = receive();
        assertEquals(sent.toString(), new JSONObject(text(softAp)).toString());
        // A plain-text answer is passed to the page as the message string, without being parsed as
        // JSON.
        answer(softAp, "joined");
        assertEquals("joined", sentJson(mWebView, "onConfigDevice").getString("message"));
        mConfig.stop();
        assertStopped();

        // The page's own datagrams, and the answers to them.
        mConfig.send("hello", "127.0.0.1:" + mDevice.getLocalPort());
        DatagramPacket hello = receive();
        assertEquals("hello", text(hello));
        answer(hello, "world");
        // Answers to the page's own datagrams go to onUdpMessage with the sender's address.
        JSONObject udp = sentJson(mWebView, "onUdpMessage");
        assertEquals("world", udp.getString("message"));
        assertEquals("127.0.0.1:" + mDevice.getLocalPort(), udp.getString("address"));
        // A count of 0 checks that the exchange above was not reported as onConfigDevice.
        sent(mWebView, "onConfigDevice", 0);
        // Three bad destinations (no port, a port that is not a number, and null) must not throw;
        // assertStopped then shows none of them reached the device.
        mConfig.send("no port", "127.0.0.1");
        mConfig.send("bad port", "127.0.0.1:port");
        mConfig.send("no address", null);
        assertStopped();
    }

    @Test
    public void wifiStateGoesToThePage() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        // 5180 MHz is in the 5 GHz band, so the channel is "5"; 2437 MHz below is in the 2.4 GHz
        // band, so it is "2.4".
        shadowOf(info).setFrequency(5180);
        shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        JSONObject ssid = new JSONObject(mConfig.getSSID());
        assertEquals("Home", ssid.getString("SSID"));
        assertEquals("02:00:00:00:00:01", ssid.getString("BSSID"));
        assertEquals("5", ssid.getString("channel"));
        shadowOf(info).setFrequency(2437);
        assertEquals("2.4", new JSONObject(mConfig.getSSID()).getString("channel"));
        assertEquals("wifi", new JSONObject(mConfig.getNetworkStatus()).getString("type"));

        // Off Wi-Fi: no SSID, and the change reaches the page.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        // The connectivity broadcast is what pushes onWifiChanged to the page.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JSONObject changed = sentJson(mWebView, "onWifiChanged");
        assertEquals("cellular", changed.getString("type"));
        // Off Wi-Fi all three fields are empty strings; the exact string match also pins the key
        // order.
        assertEquals("{\"SSID\":\"\",\"BSSID\":\"\",\"channel\":\"\"}", mConfig.getSSID());
        assertEquals("cellular", new JSONObject(mConfig.getNetworkStatus()).getString("type"));

        mConfig.jumpToWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    /**
     * Makes the given type and subtype the active network, reported as connected and available.
     */
    private void network(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Blocks until the current timeout runs out; a datagram longer than 2048 bytes is cut off.
     */
    private DatagramPacket receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        mDevice.receive(packet);
        return packet;
    }

    private void answer(DatagramPacket to, String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        mDevice.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
    }

    /**
     * Only getLength bytes are decoded, because the rest of the 2048-byte buffer is unused.
     */
    private static String text(DatagramPacket packet) {
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /** Nothing more reaches the device once what was already under way has arrived. */
    private void assertStopped() throws Exception {
        // The 150 ms sleep lets datagrams already in flight arrive; the loop then drains them
        // until 50 ms pass with nothing.
        Thread.sleep(150);
        mDevice.setSoTimeout(50);
        try {
            while (true) {
                receive();
            }
        } catch (SocketTimeoutException drained) {
            // A 400 ms window follows in which any datagram at all counts as still sending.
            mDevice.setSoTimeout(400);
        }
        try {
            // The AssertionError from fail is not a SocketTimeoutException, so it escapes the
            // catch and fails the test.
            fail("still sending: " + text(receive()));
        } catch (SocketTimeoutException expected) {
            // The 3000 ms timeout comes back for the next receive.
            mDevice.setSoTimeout(3000);
        }
    }
}
