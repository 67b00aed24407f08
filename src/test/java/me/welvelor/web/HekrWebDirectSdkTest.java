/*
 * Exercises the SDK setup calls on the main page's `_Matrix` bridge, with a local MockWebServer
 * queued to accept one WebSocket upgrade and act as the cloud host. The server is started before
 * its host and port are read. JSON strings then go through initSDK, login, enableLAN, setDomain
 * and setConnectHosts, and the test waits for the client to report that host online before
 * checking the SDK's static user, LAN and site state. It then logs out and turns LAN and the test
 * domain off, and checks that the same state flips back.
 */
package me.welvelor.web;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.ui.MainActivity;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrSDK;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 13: the main page configures the SDK through `_Matrix`. */
@RunWith(RobolectricTestRunner.class)
public class HekrWebDirectSdkTest {

    private final MockWebServer mCloud = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Runs after each test, including one that fails an assertion, so the server's port is
        // always released.
        mCloud.shutdown();
    }

    @Test
    public void sdkCallsConfigureTheSdk() throws Exception {
        // Only one upgrade is queued, yet setConnectHosts lists the host twice, so the request
        // count below can be 1 only if the duplicate shares a connection.
        mCloud.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
        }));
        mCloud.start();
        MainActivity activity = AppTestHelper.startMain().get();
        HekrWebDirect matrix = (HekrWebDirect) AppTestHelper.bridge(AppTestHelper.mainWebView(activity), "_Matrix");
        final String host = mCloud.getHostName() + ":" + mCloud.getPort();

        matrix.initSDK("{\"appKey\":\"key1\"}");
        matrix.login("{\"access_token\":\"token1\",\"uid\":\"user1\"}");
        matrix.enableLAN("{\"enable\":true}");
        matrix.setDomain("{\"test\":true}");
        matrix.setConnectHosts("{\"connectHosts\":[\"" + host + "\",\"" + host + "\"]}");
        AppTestHelper.waitUntil(() -> Hekr.getHekrClient().isOnline(host));

        assertEquals("token1", Hekr.getHekrUser().getToken());
        assertEquals("user1", Hekr.getHekrUser().getUserId());
        assertTrue(Hekr.getHekrLANControl().isLANControlEnabled());
        assertTrue(HekrSDK.isTestSite());
        assertEquals("one connection for the repeated host", 1, mCloud.getRequestCount());

        matrix.logout();
        matrix.enableLAN("{\"enable\":false}");
        matrix.setDomain("{\"test\":false}");
        // Polls for the cleared token instead of asserting it at once, and the remaining checks
        // run only after that wait.
        AppTestHelper.waitUntil(() -> Hekr.getHekrUser().getToken() == null);
        assertNull(Hekr.getHekrUser().getUserId());
        assertFalse(Hekr.getHekrLANControl().isLANControlEnabled());
        assertFalse(HekrSDK.isTestSite());
    }
}
