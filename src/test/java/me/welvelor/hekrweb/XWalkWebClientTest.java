/*
 * Tests the device control page that MainActivity opens when its page calls jumpToControl. A
 * MockWebServer, made once and shared by every test, plays both the page host and the cloud. Its
 * dispatcher records each path, serves pageZip for /page/page.zip, answers other zips with 404,
 * and upgrades every other request to a WebSocket whose frames go into mFrames. setUp points
 * Constants.WS_SCHEME and WS_PORT at that server. jump signs in through the main page's _Matrix
 * bridge and opens a control page for the device JSON that device builds. Tests then drive the
 * control page's two bridges, send cloud replies through mSocket and read the scripts evaluated in
 * the web view.
 */
package me.welvelor.hekrweb;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.ui.MainActivity;
import me.welvelor.cos.widget.WebProgress;
import me.welvelor.hekrweb.utils.FileUtil;
import me.welvelor.hekrweb.utils.UrlUtil;
import me.welvelor.sdk.Constants;
import me.welvelor.sdk.inter.HekrWebActionListener;
import me.welvelor.web.HekrWebDirect;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static me.welvelor.cos.AppTestHelper.lastScript;
import static me.welvelor.cos.AppTestHelper.pageLoaded;
import static me.welvelor.cos.AppTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: a device's control page opened from the main page, its bridges, the cloud, Back. */
@RunWith(RobolectricTestRunner.class)
public class XWalkWebClientTest {

    /**
     * Static so one server serves every test; it is started lazily in setUp and shut down once in
     * tearDownClass.
     */
    private static MockWebServer mCloud;
    /**
     * Concurrent collections, because the dispatcher and the socket listener add from the server's
     * threads while the test thread reads.
     */
    private static final List<String> mPaths = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<String> mFrames = new LinkedBlockingQueue<>();
    /**
     * The last socket a frame arrived on; tests send cloud replies through it, so it is only set
     * once the app has sent a frame.
     */
    private static volatile WebSocket mSocket;

    private MainActivity mActivity;
    private WebView mMain;
    private WebView mControl;

    /** The cloud and the page server on loopback: page zips over HTTP, anything else a WebSocket. */
    @Before
    public void setUp() throws Exception {
        // Created on the first setUp only, since @Before runs before every test.
        if (mCloud == null) {
            mCloud = new MockWebServer();
            mCloud.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    mPaths.add(request.getPath());
                    if (request.getPath().equals("/page/page.zip")) {
                        return new MockResponse().setBody(new Buffer().write(pageZip()));
                    } else if (request.getPath().endsWith(".zip")) {
                        // Any other zip, such as /gone/page.zip, fails with 404 so the download
                        // fail path runs.
                        return new MockResponse().setResponseCode(404);
                    }
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            mSocket = webSocket;
                            mFrames.add(text);
                        }
                    });
                }
            });
            mCloud.start();
        }
        // Set for every test so the app connects to this server over plain ws on its port.
        Constants.WS_SCHEME = "ws";
        Constants.WS_PORT = mCloud.getPort();
        // The static collections keep data across tests, so each test empties them first.
        mPaths.clear();
        mFrames.clear();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        mCloud.shutdown();
    }

    @Test
    public void jumpToControlDownloadsCachesAndShowsThePage() throws Exception {
        // Robolectric's 15 ms frames step the bar from 89 to 91: the hold must not need a frame at 90.
        String page = mCloud.url("/page/index.html").toString();
        jump(page, "/page/page.zip");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof WebProgress && progress.isShowing());
        assertTrue(mPaths.contains("/page/page.zip"));
        // The cached page lives in a directory named by UrlUtil.getUrlMD5 of the page URL.
        File cache = new File(FileUtil.getHtmlSourceDirectory(mActivity), UrlUtil.getUrlMD5(page));
        assertTrue(new File(cache, "js/app.js").isFile());
        // The control URL is the page URL plus a query carrying the device, such as devTid=dev1.
        assertTrue(mControl.getUrl().startsWith(page + "?"));
        assertTrue(mControl.getUrl().contains("devTid=dev1"));

        // A request under the page's directory, even with a ?v=2 query, is answered from the cache
        // with a JavaScript MIME type.
        WebResourceResponse js = intercept(mCloud.url("/page/js/app.js?v=2").toString());
        assertEquals("application/x-javascript", js.getMimeType());
        assertEquals("var app = 1;", new String(js.getData().readAllBytes(), "UTF-8"));
        // null means a path outside the cached page is left to the web view's own loading.
        assertNull(intercept(mCloud.url("/other/app.js").toString()));

        // idleFor advances the main looper's clock, so any timed hide of the dialog within three
        // seconds would already have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("progress holds until the page finishes", progress.isShowing());
        assertFalse(mControl.isShown());
        pageLoaded(mControl);
        assertFalse(progress.isShowing());
        assertTrue(mControl.isShown());
        assertFalse(mMain.isShown());
    }

    @Test
    public void controlPageBridgesAnswerShareAndClose() throws Exception {
        jump(mCloud.url("/page/index.html").toString(), "/page/page.zip");
        pageLoaded(mControl);
        HekrWebBridge2 matrix = (HekrWebBridge2) AppTestHelper.bridge(mControl, "_Matrix");
        // getUser returns the token and uid that jump passed to login.
        JSONObject user = new JSONObject(matrix.getUser());
        assertEquals("token1", user.getString("token"));
        assertEquals("user1", user.getString("uid"));
        assertEquals("ck1", new JSONObject(matrix.getDevice("dev1", null)).getString("ctrlKey"));
        // getProtocol hands back the protocol string that jump passed to jumpToControl.
        assertEquals("{\"cmd\":1}", matrix.getProtocol("dev1"));
        JSONObject domain = new JSONObject(matrix.getDomain());
        assertEquals(Constants.UrlUtil.BASE_UAA_URL, domain.getString("uaa"));
        assertFalse(domain.getBoolean("test"));

        HekrWebBridge1 bridge = (HekrWebBridge1) AppTestHelper.bridge(mControl, "_WebViewJavascriptBridge");
        // Callback id js_cb_1 and handler name currentUser; the answer must come back in a script
        // naming that id and holding the user's token.
        bridge._handleMessageFromJs("{}", null, null, "js_cb_1", "currentUser");
        waitUntil(() -> lastScript(mControl).contains("js_cb_1") && lastScript(mControl).contains("token1"));

        matrix.screenShot();
        AppTestHelper.idle();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose stream is the screenshot's content URI.
        Uri shot = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shot.getScheme());
        assertEquals(mActivity.getPackageName() + ".fileprovider", shot.getAuthority());

        matrix.close();
        AppTestHelper.idle();
        // Delayed main-looper work gets 300 ms to run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(mMain.isShown());
        assertFalse(mControl.isShown());
    }

    @Test
    public void sendReachesTheCloudAndRepliesAndReportsReachThePage() throws Exception {
        jump(mCloud.url("/page/index.html").toString(), "/page/page.zip");
        pageLoaded(mControl);
        HekrWebBridge2 matrix = (HekrWebBridge2) AppTestHelper.bridge(mControl, "_Matrix");
        // The msgId comes from getMsgId, so the cloud reply below can be matched to this request.
        int msgId = matrix.getMsgId();
        matrix.send("{\"action\":\"appSend\",\"msgId\":" + msgId + ",\"params\":{\"devTid\":\"dev1\",\"data\":{\"power\":1}}}");
        JSONObject frame = nextFrame();
        assertEquals("appSend", frame.getString("action"));
        assertEquals(msgId, frame.getInt("msgId"));

        // mSocket was set by the frame just received, so this reply travels on the app's own
        // connection.
        mSocket.send("{\"action\":\"appSendResp\",\"msgId\":" + msgId + ",\"code\":200,\"params\":{\"devTid\":\"dev1\"}}");
        waitUntil(() -> lastScript(mControl).contains("notifyDevEvent") && lastScript(mControl).contains("appSendResp"));
        mSocket.send("{\"action\":\"devSend\",\"params\":{\"devTid\":\"dev1\",\"data\":{\"power\":0}}}");
        waitUntil(() -> lastScript(mControl).contains("notifyDevEvent") && lastScript(mControl).contains("devSend"));

        // bodyUpdate: the colour comes from the page's answers, which arrive after the scripts run
        List<Object> colours = new ArrayList<>();
        ((HekrXWalkView) mControl.getParent()).getHekrWebClient().setWebActionListener((HekrWebActionListener)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HekrWebActionListener.class},
                        (proxy, method, args) -> {
                            // The proxy records only onGetBackgroundColor's argument; every other
                            // listener call returns null.
                            if (method.getName().equals("onGetBackgroundColor")) {
                                colours.add(args[0]);
                            }
                            return null;
                        }));
        HekrWebBridge1 bridge = (HekrWebBridge1) AppTestHelper.bridge(mControl, "_WebViewJavascriptBridge");
        bridge._handleMessageFromJs("{}", null, null, "js_cb_2", "bodyUpdate");
        // The Robolectric web view runs no script, so the data-app-color script's callback is fed
        // by hand on the next line.
        waitUntil(() -> lastScript(mControl).contains("data-app-color"));
        shadowOf(mControl).getLastEvaluatedJavascriptCallback().onReceiveValue("\"#ff0000\"");
        // The value arrives JSON-quoted as "#ff0000" and reaches the listener unquoted as #ff0000.
        assertEquals("[#ff0000]", colours.toString());
    }

    @Test
    public void laterDeviceAfterAGroupGetsItsOwnReportsAndTheUser() throws Exception {
        String page = mCloud.url("/page/index.html").toString();
        jump(page, "/page/page.zip");
        pageLoaded(mControl);
        HekrWebDirect direct = (HekrWebDirect) AppTestHelper.bridge(mMain, "_Matrix");
        // A group jump carries groupId g1 into the URL; the jump after it names only dev2.
        direct.jumpToControl("{\"device\":" + device("dev1", page, "/page/page.zip") + ",\"group\":{\"groupId\":\"g1\","
                + "\"deviceList\":[],\"dcInfo\":{\"connectHost\":\"" + mCloud.getHostName() + "\"}}}");
        waitUntil(() -> mControl.getUrl().contains("groupId=g1"));
        direct.jumpToControl("{\"device\":" + device("dev2", page, "/page/page.zip") + "}");
        waitUntil(() -> mControl.getUrl().contains("devTid=dev2"));
        assertFalse("no group carried on", mControl.getUrl().contains("group=true"));
        // Finishing the dev2 page by hand should send it a single notifyUser script.
        shadowOf(mControl).getWebViewClient().onPageFinished(mControl, mControl.getUrl());
        AppTestHelper.sent(mControl, "notifyUser", 1);

        HekrWebBridge2 matrix = (HekrWebBridge2) AppTestHelper.bridge(mControl, "_Matrix");
        matrix.send("{\"action\":\"appSend\",\"msgId\":" + matrix.getMsgId() + ",\"params\":{\"devTid\":\"dev2\"}}");
        nextFrame();
        // Reports arrive for both devices; the dev2 page must get a notifyDevEvent for dev2 only.
        mSocket.send("{\"action\":\"devSend\",\"params\":{\"devTid\":\"dev1\",\"data\":{}}}");
        mSocket.send("{\"action\":\"devSend\",\"params\":{\"devTid\":\"dev2\",\"data\":{}}}");
        assertTrue(AppTestHelper.sent(mControl, "notifyDevEvent", 1).get(0).contains("dev2"));
    }

    @Test
    public void failedDownloadAndMissingRepliesReachTheFailPaths() throws Exception {
        String page = mCloud.url("/gone/index.html").toString();
        jump(page, "/gone/page.zip");
        assertTrue(mPaths.contains("/gone/page.zip"));
        // A failed download leaves no cache directory for this page.
        assertFalse(new File(FileUtil.getHtmlSourceDirectory(mActivity), UrlUtil.getUrlMD5(page)).exists());
        assertTrue("the page loads from its server", mControl.getUrl().startsWith(page + "?"));
        // With no cache there is nothing to intercept, so the web view fetches the page itself.
        assertNull(intercept(page));
        pageLoaded(mControl);

        HekrWebBridge2 matrix = (HekrWebBridge2) AppTestHelper.bridge(mControl, "_Matrix");
        // A request with no devTid in params is refused with an error script.
        matrix.send("{\"action\":\"appSend\",\"msgId\":1,\"params\":{}}");
        waitUntil(() -> lastScript(mControl).contains("does not contains devTid"));
        matrix.send("{\"action\":\"appSend\",\"msgId\":" + matrix.getMsgId() + ",\"params\":{\"devTid\":\"dev1\"}}");
        // The frame reaches the cloud, but no reply is ever sent back.
        assertNotNull(nextFrame());
        // Advancing past Constants.MSG_TIMEOUT_MS lets the app's timeout for the unanswered msgId
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.MSG_TIMEOUT_MS + 1000));
        // The backslashes match the error JSON escaped inside the script text, as
        // \"error\":\"timeout\".
        waitUntil(() -> lastScript(mControl).contains("\\\"error\\\":\\\"timeout\\\""));
    }

    @Test
    public void backKeyGoesToTheControlPageThenTheMainPage() throws Exception {
        jump(mCloud.url("/page/index.html").toString(), "/page/page.zip");
        pageLoaded(mControl);
        assertFalse(mControl.getSettings().getAllowUniversalAccessFromFileURLs());
        List<Integer> keys = new ArrayList<>();
        View host = (View) mControl.getParent();
        // Robolectric's web view takes no focus or keys (no renderer): the host view stands for it
        host.setOnKeyListener((v, keyCode, event) -> {
            keys.add(keyCode);
            return false;
        });
        // The host must be focusable to take focus and receive key events.
        host.setFocusable(true);
        assertTrue(host.requestFocus());
        // Sent through the activity so the key follows the normal focus path down to the host.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertFalse("Back is left to the activity", host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("typing reaches the page", List.of(KeyEvent.KEYCODE_A), keys);
        mActivity.onBackPressed();
        // Back first asks the control page through Hekr.back, and the evaluate callback decides
        // what happens next.
        assertTrue(lastScript(mControl).contains("Hekr.back"));
        ValueCallback<String> hook = shadowOf(mControl).getLastEvaluatedJavascriptCallback();
        hook.onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue("the page handled Back itself", mControl.isShown());
        // false means the page did not handle Back, so the control page closes and the main page
        // shows.
        hook.onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(mControl.isShown());
        assertTrue(mMain.isShown());

        mActivity.onBackPressed();
        // On the main page Back asks Matrix.back; an answer of false finishes the activity.
        assertTrue(lastScript(mMain).contains("Matrix.back"));
        shadowOf(mMain).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(mActivity.isFinishing());
    }

    /** The main page sets up the SDK, signs in and opens the device's control page. */
    private void jump(String page, String zipPath) throws Exception {
        mActivity = AppTestHelper.startMain().get();
        mMain = AppTestHelper.mainWebView(mActivity);
        HekrWebDirect direct = (HekrWebDirect) AppTestHelper.bridge(mMain, "_Matrix");
        direct.initSDK("{}");
        direct.login("{\"access_token\":\"token1\",\"uid\":\"user1\"}");
        direct.jumpToControl("{\"device\":" + device("dev1", page, zipPath) + ",\"protocol\":\"{\\\"cmd\\\":1}\",\"language\":\"en\"}");
        // The lambda also stores the control web view it finds, and the wait ends once that view
        // has a URL.
        waitUntil(() -> (mControl = AppTestHelper.controlWebView(mActivity)) != null && mControl.getUrl() != null);
    }

    private static String device(String devTid, String page, String zipPath) {
        // The zip URL and connectHost both point at the mock server, so downloads and socket
        // traffic for the device go there.
        return "{\"devTid\":\"" + devTid + "\",\"ctrlKey\":\"ck1\",\"productPublicKey\":\"ppk1\",\"androidH5Page\":\""
                + page + "\",\"androidPageZipURL\":\"" + mCloud.url(zipPath) + "\",\"dcInfo\":{\"connectHost\":\""
                + mCloud.getHostName() + "\"}}";
    }

    private JSONObject nextFrame() throws Exception {
        // Main-looper work runs first so a queued send can reach the socket before the five-second
        // poll.
        AppTestHelper.idle();
        String frame = mFrames.poll(5, TimeUnit.SECONDS);
        assertNotNull("no frame reached the cloud", frame);
        return new JSONObject(frame);
    }

    /** What the control page's web view gets when it asks for a resource. */
    private WebResourceResponse intercept(final String url) {
        // A minimal GET for the main frame with no headers; only the URL varies between calls.
        WebResourceRequest request = new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
        // Calls the control web view's client directly, since no renderer makes the request
        // itself.
        return shadowOf(mControl).getWebViewClient().shouldInterceptRequest(mControl, request);
    }

    private static byte[] pageZip() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry("index.html"));
            // index.html loads js/app.js, the entry the intercept test reads back as var app = 1;.
            zip.write("<html><script src=\"js/app.js\"></script></html>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("js/app.js"));
            zip.write("var app = 1;".getBytes("UTF-8"));
            zip.close();
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            // Wrapped as unchecked because dispatch, the caller, cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
