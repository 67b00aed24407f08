/*
 * Robolectric tests of the main page's `_Matrix` bridge, covering page data and info calls, push
 * client ids, the alert ringtone, links handed to other apps, and key handling. setUp resets the
 * EventBus, starts MainActivity and takes the bridge out of the main web view by name, so each
 * test gets a fresh activity. Several checks read the scripts the bridge sent back to the page
 * through AppTestHelper.sent and pageData. The ringtone test reads HekrWeb's private mRingtone by
 * reflection.
 */
package me.welvelor.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.xwalk.core.XWalkPreferences;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.ui.MainActivity;
import me.welvelor.sdk.utils.AppIdUtil;
import me.welvelor.support.event.ClientIdEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static me.welvelor.cos.AppTestHelper.pageData;
import static me.welvelor.cos.AppTestHelper.sent;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page's `_Matrix` calls: info, alert, links to other apps. */
@RunWith(RobolectricTestRunner.class)
public class HekrWebDirectTest {

    private MainActivity mActivity;
    private WebView mWebView;
    private HekrWebDirect mMatrix;

    @Before
    public void setUp() throws Exception {
        // Done before the activity starts, because the client id test posts sticky events on the
        // default bus.
        AppTestHelper.resetEventBus();
        mActivity = AppTestHelper.startMain().get();
        mWebView = AppTestHelper.mainWebView(mActivity);
        mMatrix = (HekrWebDirect) AppTestHelper.bridge(mWebView, "_Matrix");
    }

    /** Job 3. */
    @Test
    public void infoCallsAnswerThePage() throws Exception {
        // Page data starts as an empty JSON object, and putData's string is then returned exactly
        // as given.
        assertEquals("{}", mMatrix.getData());
        mMatrix.putData("{\"room\":\"kitchen\"}");
        assertEquals("{\"room\":\"kitchen\"}", mMatrix.getData());
        assertEquals("1.0", new JSONObject(mMatrix.getVersion()).getString("version"));
        JSONObject os = new JSONObject(mMatrix.getOS());
        assertEquals("Android", os.getString("type"));
        assertEquals(Build.VERSION.RELEASE, os.getString("version"));
        assertEquals(AppIdUtil.getAppId(mActivity), new JSONObject(mMatrix.getAppId()).getString("appId"));
        assertEquals("Android", mMatrix.platform());
        JSONObject app = new JSONObject(mMatrix.appInfo());
        assertEquals(mActivity.getPackageName(), app.getString("packageName"));
        assertEquals("1.0", app.getString("versionName"));
        assertEquals("Java return result", mMatrix.callFromJs());

        // A push channel's client id goes to the page at once and again on getClientId; an empty one is not kept.
        EventBus.getDefault().postSticky(new ClientIdEvent("", "MI"));
        EventBus.getDefault().postSticky(new ClientIdEvent("cid-7", "GETUI"));
        // The page receives a list holding only the GETUI entry, with its id and channel.
        assertEquals("[{\"clientId\":\"cid-7\",\"channel\":\"GETUI\"}]", pageData(sent(mWebView, "getClientId", 1).get(0)));
        mMatrix.getClientId();
        // The list sent back after getClientId still has one entry, so the empty MI id never
        // joined it.
        JSONArray ids = new JSONArray(pageData(sent(mWebView, "getClientId", 1).get(0)));
        assertEquals(1, ids.length());
        assertEquals("cid-7", ids.getJSONObject(0).getString("clientId"));
    }

    /** Job 8. */
    @Test
    public void alertRingsForTenSeconds() throws Exception {
        // The device's notification sound lasts a minute and is not muted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        mMatrix.alert();
        // The ringtone is read only after idle, so any work the alert posted has run first.
        AppTestHelper.idle();
        Ringtone ringtone = ringtone();
        assertTrue(ringtone.isPlaying());
        // After 9 of the 10 seconds the first ringtone must still be playing, which shows it is
        // not stopped early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(ringtone.isPlaying());
        // A second alert restarts the ten seconds with a new ringtone.
        mMatrix.alert();
        AppTestHelper.idle();
        // The second alert stops the first ringtone outright instead of leaving it to its own
        // timer.
        assertFalse(ringtone.isPlaying());
        Ringtone second = ringtone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // This is 18 s after the first alert, 8 s past its old limit, and the second ringtone
        // still plays, so the first alert's timer no longer stops anything.
        assertTrue(second.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second alert came at 9 s, so its limit is 19 s, and by 20 s it has stopped.
        assertFalse(second.isPlaying());
    }

    /** Job 10. */
    @Test
    public void openURLAndAppLinksGoToAnotherApp() throws Exception {
        mMatrix.openURL("weixin://dl/scan");
        AppTestHelper.idle();
        // The custom scheme leaves the app as an ACTION_VIEW intent that carries the URL
        // unchanged.
        assertView("weixin://dl/scan", shadowOf(mActivity).getNextStartedActivity());

        for (String link : new String[]{"alipays://platformapi/startapp", "tel://10086", "tel:10086", "mailto:help@example.com"}) {
            assertTrue(shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, link));
            assertView(link, shadowOf(mActivity).getNextStartedActivity());
        }
        // An https address and an empty string both stay in the web view, and no further activity
        // is started for them.
        assertFalse(shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, "https://127.0.0.1/help.html"));
        assertFalse(shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, ""));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    /** Job 2: the main page takes typed keys while Back still goes to the screen; it is debugged only in debug builds. */
    @Test
    public void pageTakesKeysAndBackGoesToTheScreen() throws Exception {
        // Pages loaded from file URLs get no universal access to other origins.
        assertFalse(mWebView.getSettings().getAllowUniversalAccessFromFileURLs());
        // Remote debugging is on exactly when the app's info carries FLAG_DEBUGGABLE.
        assertEquals((mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                XWalkPreferences.getValue(XWalkPreferences.REMOTE_DEBUGGING));
        // The stand-in renderer's web view takes no focus; a focused input inside the page view stands for it.
        View input = new View(mActivity);
        input.setFocusable(true);
        ((ViewGroup) mWebView.getParent()).addView(input);
        input.layout(0, 0, 320, 40);
        assertTrue(input.requestFocus());
        List<Integer> keys = new ArrayList<>();
        // The listener records each key code and returns false, so the key is not consumed and
        // goes on to the activity.
        input.setOnKeyListener((view, code, event) -> !keys.add(code));
        // Each key is sent as a down event followed by an up event.
        for (int code : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_BACK}) {
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // A is seen on both down and up, giving two entries, while Back never reaches the input.
        assertEquals(Collections.nCopies(2, KeyEvent.KEYCODE_A), keys);
        // Back instead becomes a Matrix.back() script run in the page.
        assertTrue(AppTestHelper.lastScript(mWebView).contains("Matrix.back()"));
    }

    /**
     * Checks that an intent opens the given URL with ACTION_VIEW; a null intent fails with a
     * NullPointerException instead of an assertion error.
     */
    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Reads the private mRingtone from HekrWeb's singleton by reflection, so the test sees
     * whichever ringtone the latest alert set.
     */
    private Ringtone ringtone() throws Exception {
        Field field = HekrWeb.class.getDeclaredField("mRingtone");
        field.setAccessible(true);
        return (Ringtone) field.get(HekrWeb.getInstance());
    }
}
