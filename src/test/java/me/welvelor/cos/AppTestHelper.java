package me.welvelor.cos;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.welvelor.cos.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's main thread and background work the way the device would, for the tests. */
public final class AppTestHelper {

    private AppTestHelper() {
    }

    /** Runs the main looper until the condition holds, giving background threads time to work. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 25 ms, about 5 s, before the final assert fails the test.
        for (int i = 0; i < 200; i++) {
            // Background threads post to the main looper, so it is drained before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("condition not reached", condition.call());
    }

    public static void idle() throws Exception {
        // Eight rounds of sleep and drain, about 200 ms, for work that passes between threads more
        // than once.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A fresh process: no subscribers or sticky events left on the default EventBus by earlier tests. */
    public static void resetEventBus() throws Exception {
        // Nulling EventBus's private static default makes the next getDefault build a new bus.
        // This relies on that field name.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Starts MainActivity (with the intent, or as the launcher does for null) until it loads the main page. */
    public static ActivityController<MainActivity> launchMain(Intent intent) throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waits for a loaded URL, not only for the view to exist.
        waitUntil(() -> mainWebView(controller.get()) != null && mainWebView(controller.get()).getUrl() != null);
        return controller;
    }

    /** Starts MainActivity as SplashActivity does, with the main page loaded and its page-finished callbacks run. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> controller = launchMain(null);
        pageLoaded(mainWebView(controller.get()));
        return controller;
    }

    /** The renderer's page-started and page-finished events for the URL the view loaded; then a second passes. */
    public static void pageLoaded(WebView view) throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, view.getUrl(), null);
        client.onPageFinished(view, view.getUrl());
        idle();
        // idleFor moves the looper clock on by a second, running delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static WebView mainWebView(MainActivity activity) {
        return findWebView(activity.findViewById(R.id.fl_main_container));
    }

    public static WebView controlWebView(MainActivity activity) {
        return findWebView(activity.findViewById(R.id.fl_main_control_container));
    }

    /** The object the page reaches under the given JavaScript name. */
    public static Object bridge(WebView webView, String name) {
        return shadowOf(webView).getJavascriptInterface(name);
    }

    public static String lastScript(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Runs the main thread task by task until `count` scripts containing `marker` went into the page
     * (or, for 0, for a while) and returns those scripts.
     */
    public static List<String> sent(WebView webView, String marker, int count) throws Exception {
        List<String> scripts = new ArrayList<>();
        String last = lastScript(webView);
        // For count 0, it watches 12 rounds (about 300 ms) and expects no match. Otherwise it runs
        // up to 200 rounds and stops once count is reached.
        for (int i = 0; i < (count == 0 ? 12 : 200) && (count == 0 || scripts.size() < count); i++) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // Runs one task at a time, so every script is seen, not only the last one after a
                // full drain.
                shadowOf(Looper.getMainLooper()).runOneTask();
                String script = lastScript(webView);
                // Compares references, not text. An equal script counts again when it is a new
                // String.
                if (script != last && script.contains(marker)) {
                    scripts.add(script);
                }
                last = script;
            }
            Thread.sleep(25);
        }
        // One drain can add more than count scripts, and this assert fails on that too.
        assertEquals(marker + ": " + scripts, count, scripts.size());
        return scripts;
    }

    /** The JSON of the one script containing `marker` that goes into the page next. */
    public static JSONObject sentJson(WebView webView, String marker) throws Exception {
        return new JSONObject(pageData(sent(webView, marker, 1).get(0)));
    }

    /** The text a page script carries: an event's detail or a bridge message, unescaped. */
    public static String pageData(String script) {
        // Event scripts carry their detail after "false, false, '", which is 15 characters long.
        // Other scripts carry it after the first "('".
        int start = script.contains("false, false, '") ? script.indexOf("false, false, '") + 15 : script.indexOf("('") + 2;
        // The data ends at the last "');".
        String text = script.substring(start, script.lastIndexOf("');"));
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Each backslash is dropped and the next character kept as it is, so an escaped \n
            // comes back as the letter n.
            data.append(text.charAt(i) == '\\' ? text.charAt(++i) : text.charAt(i));
        }
        return data.toString();
    }

    /**
     * Searches depth-first, and the first WebView found wins.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
