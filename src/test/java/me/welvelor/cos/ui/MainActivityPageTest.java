/*
 * Tests what MainActivity does with its bundled page and with notifications. Tests start the
 * activity through AppTestHelper, read the web view's URL and the scripts evaluated in it, and use
 * AppTestHelper.pageLoaded to stand in for the page finishing. A notification held in the launch
 * intent, or a push delivered through PushClient before the activity runs, must reach the page
 * once through an onNotification script. The push test also follows the shown notification's tap
 * back into the activity. setUp resets the event bus so subscribers left by earlier activities are
 * gone.
 */
package me.welvelor.cos.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.blankj.utilcode.util.SPUtils;
import com.push.PushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.R;
import me.welvelor.cos.utils.FileUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page: the bundled page loaded and shown, and notifications and pushes passed to it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPageTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestHelper.resetEventBus();
    }

    /** Job 2: R.raw.dist copied and unzipped, index.html loaded, shown on finish, held notification sent once. */
    @Test
    public void launchLoadsBundledPageAndSendsHeldNotificationOnce() throws Exception {
        Intent launch = new Intent(mContext, MainActivity.class)
                .putExtra("Message", "heldMessage").putExtra("Channel", "GETUI");
        MainActivity main = AppTestHelper.launchMain(launch).get();
        WebView web = AppTestHelper.mainWebView(main);
        File index = new File(FileUtil.getHtmlSourceDirectory(main), "index.html");
        assertTrue(FileUtil.getHtmlZipFile(main).isFile());
        assertTrue(index.isFile());
        // The ?notification=true query tells the page a message is waiting for it.
        assertEquals("file://" + index.getAbsolutePath() + "?notification=true", web.getUrl());
        View container = main.findViewById(R.id.fl_main_container);
        // The container stays hidden until the page reports that it has finished loading.
        assertEquals(View.GONE, container.getVisibility());

        AppTestHelper.pageLoaded(web);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertPageGot(web, "'onNotification'", "heldMessage");

        AppTestHelper.pageLoaded(web);
        // A second finish sends no onNotification, so the held message is delivered only once.
        assertFalse(AppTestHelper.lastScript(web).contains("onNotification"));
    }

    /** Job 19: a push before the page is held until its first load, shown as a notification whose tap reaches the page. */
    @Test
    public void pushIsHeldForPageAndNotificationTapReachesPage() throws Exception {
        launchWithConsent();
        assertTrue(PushClient.deliver("{\"pushType\":\"DEVICE_ALERT\",\"title\":\"Alarm\",\"message\":\"pushedMessage\"}"));

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Alarm", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("pushedMessage", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // The launch intent carries no message, so the held push alone must add the notification
        // query.
        ActivityController<MainActivity> controller = AppTestHelper.launchMain(null);
        WebView web = AppTestHelper.mainWebView(controller.get());
        assertTrue(web.getUrl().endsWith("?notification=true"));
        AppTestHelper.pageLoaded(web);
        assertPageGot(web, "'onNotification'", "pushedMessage");

        // Replacing the last script with a marker means the next check can only pass on a fresh
        // onNotification sent for the tap.
        web.evaluateJavascript("marker", null);
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // newIntent hands the tap to the running activity instead of building a new one.
        controller.newIntent(tap);
        AppTestHelper.idle();
        assertPageGot(web, "'onNotification'", "pushedMessage");

        // A push while the page is open goes straight to it; a push that is not JSON shows as plain text.
        assertTrue(PushClient.deliver("plainText"));
        AppTestHelper.idle();
        assertPageGot(web, "'onNotification'", "plainText");
        // All shown notifications are searched, because the plain-text push is checked among them
        // rather than as the first.
        assertTrue(notifications().stream().anyMatch(n -> "plainText".equals(n.extras.getString(Notification.EXTRA_TEXT))));
        assertTrue("the older tap keeps its message",
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("Message").contains("pushedMessage"));
    }

    /** Consent given earlier: the splash starts the push agent. */
    private static void launchWithConsent() {
        SPUtils.getInstance("LANSHE").put("notFirstEnterApp", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void assertPageGot(WebView web, String... parts) {
        // Only the last evaluated script is checked, and it doubles as the failure message.
        String script = AppTestHelper.lastScript(web);
        for (String part : parts) {
            assertTrue(script, script.contains(part));
        }
    }
}
