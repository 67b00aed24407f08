/*
 * Drives the app end to end under Robolectric and prints what it sees instead of asserting. main
 * runs the nested App test through JUnitCore, prints each failure's trace and exits with the
 * result. App.run resolves the launcher activity from the package manager and starts it with
 * start. It then reads and clicks the consent dialog's Agree view, uses waitFor to catch the
 * activity the splash starts, and starts that one too. Every wait goes through idle, which sleeps
 * and then drains the main looper, so work posted from other threads gets a chance to run.
 */
package me.welvelor.cos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a user does: the launcher activity, its consent
 * dialog, Agree, then the activity it jumps to and the page that activity loads.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code, 0 on success and 1 otherwise, lets a shell caller tell a failed run from
        // a passed one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Nested so main can hand it to JUnitCore while Robolectric's runner still sets up the Android
     * environment for it.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void run() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            System.out.println("Launching " + launch.getComponent().getClassName());
            Activity splash = start(launch);

            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = dialog.findViewById(R.id.tv_title);
            TextView content = dialog.findViewById(R.id.tv_content);
            System.out.println("Dialog: " + title.getText());
            System.out.println(content.getText());
            TextView agree = dialog.findViewById(R.id.tv_agree);
            System.out.println("Pressing " + agree.getText());
            agree.performClick();

            Intent next = waitFor(splash);
            System.out.println("Jumped to " + next.getComponent().getClassName());
            Activity main = start(next);
            WebView webView = null;
            // Polls up to 100 times, at least 5 seconds of sleeps, until a web view exists and has
            // a URL; if none appears, the printout shows null rather than failing.
            for (int i = 0; i < 100 && (webView == null || webView.getUrl() == null); i++) {
                idle();
                webView = AppTestHelper.findWebView(main.getWindow().getDecorView());
            }
            System.out.println(main.getClass().getSimpleName() + " loaded "
                    + (webView == null ? null : webView.getUrl()));
        }

        @SuppressWarnings("unchecked")
        private Activity start(Intent intent) throws Exception {
            // The intent's component name picks the activity class, so whatever the launcher or
            // the splash names is the activity that gets built.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        }

        private Intent waitFor(Activity activity) throws InterruptedException {
            Intent next = null;
            // Gives up after 100 rounds and returns null if the activity started nothing.
            for (int i = 0; i < 100 && next == null; i++) {
                idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            return next;
        }

        private void idle() throws InterruptedException {
            // The sleep comes first so background threads can post their results before the looper
            // is drained.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
