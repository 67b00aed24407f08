package me.welvelor.web;

import android.content.Context;
import android.os.Vibrator;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.ui.MainActivity;
import me.welvelor.web.utils.BridgeUtil;

import static me.welvelor.web.HekrWebDirectTest.pageData;
import static me.welvelor.web.HekrWebDirectTest.sent;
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
    private String mUserChange;

    @Before
    public void setUp() throws Exception {
        // A fresh process: the page has not loaded before.
        HekrWeb.getInstance().reset();
        Field instance = HekrWeb.class.getDeclaredField("mHekrWeb");
        instance.setAccessible(true);
        instance.set(null, null);
        mActivity = AppTestHelper.startMain().get();
        mWebView = AppTestHelper.mainWebView(mActivity);
        mUserChange = AppTestHelper.lastScript(mWebView);
        mBridge = (HekrWebBridge) AppTestHelper.bridge(mWebView, "_WebViewJavascriptBridge");
    }

    /** Job 18. */
    @Test
    public void handlersAnswerThePageAndEventsReachIt() throws Exception {
        // The page loads (again): its start gets the page half of the bridges; the first load, here
        // or in startMain, hands the page the user, later loads do not.
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        client.onPageStarted(mWebView, mWebView.getUrl(), null);
        assertEquals(BridgeUtil.convertStreamToString(mActivity.getResources().openRawResource(R.raw.webviewjavascriptdirect)),
                AppTestHelper.lastScript(mWebView));
        boolean loadedBefore = mUserChange != null && mUserChange.contains("onUserChange");
        client.onPageFinished(mWebView, mWebView.getUrl());
        List<String> later = sent(mWebView, "onUserChange", loadedBefore ? 0 : 1);
        JSONObject user = new JSONObject(pageData(loadedBefore ? mUserChange : later.get(0)));
        assertEquals("onUserChange", user.getString("handlerName"));
        assertEquals("", user.getJSONObject("data").getJSONObject("obj").getString("access_token"));
        client.onPageFinished(mWebView, mWebView.getUrl());
        sent(mWebView, "onUserChange", 0);

        JSONObject reply = call("currentUser", "{}", "js_cb_1");
        assertEquals("", reply.getJSONObject("responseData").getJSONObject("obj").getString("uid"));

        mBridge._handleMessageFromJs("{\"alarm\":\"door\"}", null, null, "js_cb_2", "notify");
        JSONObject notify = new JSONObject(pageData(sent(mWebView, "onNotify", 1).get(0)));
        assertEquals("door", notify.getJSONObject("data").getString("alarm"));
        assertTrue(notify.getString("callbackId").startsWith("java_cb_"));

        assertEquals("", call("closeAll", "{}", "js_cb_3").getString("responseData"));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void handlersNeedTheirCallbackOrResult() throws Exception {
        // Without a callback id (the page asked for no answer) close does nothing; unknown names are dropped.
        mBridge._handleMessageFromJs("{}", null, null, null, "close");
        mBridge._handleMessageFromJs("{}", null, null, "js_cb_1", "noSuchHandler");
        sent(mWebView, "js_cb_1", 0);
        assertFalse(mActivity.isFinishing());

        assertEquals("", call("playSound", "{\"type\":\"Vibrate\"}", "js_cb_2").getString("responseData"));
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());

        // touchIDAuth answers when the fingerprint check ends.
        mBridge._handleMessageFromJs("{}", null, null, "js_cb_3", "touchIDAuth");
        sent(mWebView, "js_cb_3", 0);
        HekrWeb.getInstance().fingerPrintResult(true);
        assertTrue(new JSONObject(pageData(sent(mWebView, "js_cb_3", 1).get(0))).getBoolean("responseData"));

        // bodyUpdate asks the page for its colour.
        mBridge._handleMessageFromJs("{}", null, null, null, "bodyUpdate");
        sent(mWebView, "data-app-color", 1);

        mBridge._handleMessageFromJs("{}", null, null, "js_cb_4", "close");
        AppTestHelper.idle();
        assertTrue(mActivity.isFinishing());
    }

    /** Calls a handler as the page's callHandler does and returns the reply the page gets. */
    private JSONObject call(String handler, String data, String callbackId) throws Exception {
        mBridge._handleMessageFromJs(data, null, null, callbackId, handler);
        JSONObject reply = new JSONObject(pageData(sent(mWebView, "_handleMessageFromJava", 1).get(0)));
        assertEquals(callbackId, reply.getString("responseId"));
        return reply;
    }
}
