package me.welvelor.cos;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import me.welvelor.cos.ui.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's main thread and background work the way the device would, for the tests. */
public final class AppTestHelper {

    private AppTestHelper() {
    }

    /** Runs the main looper until the condition holds, giving background threads time to work. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("condition not reached", condition.call());
    }

    public static void idle() throws Exception {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts MainActivity as SplashActivity does and waits until the main page has loaded. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WebView webView = findWebView(controller.get().findViewById(R.id.fl_main_container));
                return webView != null && webView.getUrl() != null;
            }
        });
        shadowOf(mainWebView(controller.get())).performSuccessfulPageLoadClientCallbacks();
        idle();
        return controller;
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
