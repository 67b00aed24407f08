package me.welvelor.web;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.ui.MainActivity;
import me.welvelor.web.utils.BridgeUtil;

import static me.welvelor.cos.AppTestHelper.sent;
import static me.welvelor.cos.AppTestHelper.sentJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bridge 1 (`_WebViewJavascriptBridge`) on the main page. */
@RunWith(RobolectricTestRunner.class)
public class HekrWebBridgeTest {

    private MainActivity mActivity;
    private WebView mWebView;
    private HekrWebBridge mBridge;

    @Before
    public void setUp() throws Exception {
        // A fresh process: the page has not loaded before.
        HekrWeb.getInstance().reset();
        // reset runs on the instance left by earlier tests. Nulling the private static mHekrWeb
        // then drops that instance as well, as in a fresh process.
        Field instance = HekrWeb.class.getDeclaredField("mHekrWeb");
        instance.setAccessible(true);
        instance.set(null, null);
        mActivity = AppTestHelper.launchMain(null).get();
        mWebView = AppTestHelper.mainWebView(mActivity);
        mBridge = (HekrWebBridge) AppTestHelper.bridge(mWebView, "_WebViewJavascriptBridge");
    }

    /** Job 18. */
    @Test
    public void handlersAnswerThePageAndEventsReachIt() throws Exception {
        // The page loads: its start gets the page half of the bridges; the first load hands the page
        // the user, later loads do not.
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        // Starting the page must evaluate the raw webviewjavascriptdirect script as the latest
        // script.
        client.onPageStarted(mWebView, mWebView.getUrl(), null);
        assertEquals(BridgeUtil.convertStreamToString(mActivity.getResources().openRawResource(R.raw.webviewjavascriptdirect)),
                AppTestHelper.lastScript(mWebView));
        client.onPageFinished(mWebView, mWebView.getUrl());
        JSONObject user = sentJson(mWebView, "onUserChange");
        assertEquals("onUserChange", user.getString("handlerName"));
        // No one is signed in, so the token is empty.
        assertEquals("", user.getJSONObject("data").getJSONObject("obj").getString("access_token"));
        // A second finished load must send no further onUserChange.
        client.onPageFinished(mWebView, mWebView.getUrl());
        sent(mWebView, "onUserChange", 0);

        JSONObject reply = call("currentUser", "{}", "js_cb_1");
        assertEquals("", reply.getJSONObject("responseData").getJSONObject("obj").getString("uid"));

        mBridge._handleMessageFromJs("{\"alarm\":\"door\"}", null, null, "js_cb_2", "notify");
        JSONObject notify = sentJson(mWebView, "onNotify");
        assertEquals("door", notify.getJSONObject("data").getString("alarm"));
        // Events started on the Java side carry their own java_cb_ callback id, not the page's
        // js_cb_ one.
        assertTrue(notify.getString("callbackId").startsWith("java_cb_"));

        assertEquals("", call("closeAll", "{}", "js_cb_3").getString("responseData"));
        assertTrue(mActivity.isFinishing());

        // A new main screen in the same process sets the page up again: its first load gets the user too.
        WebView second = AppTestHelper.mainWebView(AppTestHelper.launchMain(null).get());
        shadowOf(second).getWebViewClient().onPageFinished(second, second.getUrl());
        assertEquals("onUserChange", sentJson(second, "onUserChange").getString("handlerName"));
    }

    @Test
    public void handlersNeedTheirCallbackOrResult() throws Exception {
        AppTestHelper.pageLoaded(mWebView);
        // Without a callback id (the page asked for no answer) close does nothing; unknown names are dropped.
        mBridge._handleMessageFromJs("{}", null, null, null, "close");
        mBridge._handleMessageFromJs("{}", null, null, "js_cb_1", "noSuchHandler");
        sent(mWebView, "js_cb_1", 0);
        assertFalse(mActivity.isFinishing());

        assertEquals("", call("playSound", "{\"type\":\"Vibrate\"}", "js_cb_2").getString("responseData"));
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // The "Vibrate" type vibrates for 1000 ms.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());

        // A sound frees its player when it ends; a source that fails frees it at once.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mActivity, Uri.parse("file:///ding.mp3")), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(mActivity, Uri.parse("file:///gone.mp3")), new IOException("gone"));
        call("playSound", "{\"type\":\"file:///ding.mp3\"}", "js_cb_5");
        call("playSound", "{\"type\":\"file:///gone.mp3\"}", "js_cb_6");
        // One second is longer than the 500 ms ding, so its completion fires while the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each call makes its own player. Both players, the finished one and the failed one, end
        // up released.
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }

        // touchIDAuth answers when the fingerprint check ends.
        mBridge._handleMessageFromJs("{}", null, null, "js_cb_3", "touchIDAuth");
        // No reply is sent until the fingerprint result comes in.
        sent(mWebView, "js_cb_3", 0);
        HekrWeb.getInstance().fingerPrintResult(true);
        assertTrue(sentJson(mWebView, "js_cb_3").getBoolean("responseData"));

        // bodyUpdate asks the page for its colour; the page's data-app-color answer is the colour.
        List<Object> colours = new ArrayList<>();
        // The proxy records only onGetBackgroundColor calls, and args[0] holds the colour.
        HekrWeb.getInstance().setmHekrWebStatusListener((HekrWebStatusListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HekrWebStatusListener.class}, (proxy, method, args) -> method.getName().equals("onGetBackgroundColor") && colours.add(args[0])));
        mBridge._handleMessageFromJs("{}", null, null, null, "bodyUpdate");
        sent(mWebView, "data-app-color", 1);
        // evaluateJavascript hands back a JSON-encoded value, so the quoted string must reach the
        // listener unquoted.
        shadowOf(mWebView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"#ff0000\"");
        assertEquals(Collections.singletonList("#ff0000"), colours);

        mBridge._handleMessageFromJs("{}", null, null, "js_cb_4", "close");
        // A close that has a callback id finishes the screen only once the main looper has run.
        AppTestHelper.idle();
        assertTrue(mActivity.isFinishing());
    }

    /** Calls a handler as the page's callHandler does and returns the reply the page gets. */
    private JSONObject call(String handler, String data, String callbackId) throws Exception {
        mBridge._handleMessageFromJs(data, null, null, callbackId, handler);
        JSONObject reply = sentJson(mWebView, "_handleMessageFromJava");
        // Every reply must echo the caller's callback id as responseId.
        assertEquals(callbackId, reply.getString("responseId"));
        return reply;
    }
}
