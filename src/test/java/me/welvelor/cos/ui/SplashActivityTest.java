/*
 * Tests the splash screen's consent dialog and its version check. The SPUtils store LANSHE holds
 * the consent flag notFirstEnterApp and is cleared in setUp, so each test starts as a fresh
 * install. Agree stores consent, clears app storage when the stored version_tag is older, records
 * the current version code and jumps to MainActivity. Cancel stores false and finishes without a
 * jump. Each jump is awaited with AppTestHelper.waitUntil on isFinishing before the started intent
 * is read.
 */
package me.welvelor.cos.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.blankj.utilcode.util.SPUtils;
import com.push.PushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.R;
import me.welvelor.cos.utils.FileUtil;
import me.welvelor.cos.utils.PackageUtil;
import me.welvelor.cos.utils.PersistenceUtil;
import me.welvelor.web.HekrWebDirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A fresh install: no consent stored, no subscribers left by earlier tests.
        SPUtils.getInstance("LANSHE").clear();
        AppTestHelper.resetEventBus();
    }

    /** Job 1: consent, Agree, storage of an older version cleared, MainActivity, client id to the page. */
    @Test
    public void agreeClearsOldStorageJumpsToMainAndHandsPageClientId() throws Exception {
        final File old = new File(FileUtil.getAppStorage(mContext), "old.txt");
        assertTrue(old.createNewFile());
        // An older version tag is stored, so the launch after Agree must treat the existing
        // storage as stale.
        PersistenceUtil.putSpInt(mContext, "version_tag", 99);

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_agree).performClick();
        // Consent is already stored at the click, before any jump.
        assertTrue(SPUtils.getInstance("LANSHE").getBoolean("notFirstEnterApp"));

        // The jump may follow later than the click, so the test waits for the splash to finish
        // before reading the started intent.
        AppTestHelper.waitUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(old.exists());
        assertEquals(PackageUtil.getVersionCode(mContext), PersistenceUtil.getSpInt(mContext, "version_tag"));

        WebView web = AppTestHelper.mainWebView(AppTestHelper.startMain().get());
        ((HekrWebDirect) AppTestHelper.bridge(web, "_Matrix")).getClientId();
        AppTestHelper.idle();
        String script = AppTestHelper.lastScript(web);
        assertTrue(script, script.contains("'getClientId'"));
        // The client id in the script must be the one PushClient reports for the GETUI channel.
        assertTrue(script, script.contains(PushClient.getClientId(mContext, "GETUI")));
    }

    /** Cancel stores false and closes; the next launch asks again; a kept version keeps the storage. */
    @Test
    public void cancelAsksAgainAndSameVersionKeepsStorage() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        // The default is true, so false here shows the value was written, not merely absent.
        assertFalse(SPUtils.getInstance("LANSHE").getBoolean("notFirstEnterApp", true));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Reset so the next getLatestDialog can only return the new launch's dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Consent given: no dialog, and storage of the same version stays.
        SPUtils.getInstance("LANSHE").put("notFirstEnterApp", true);
        PersistenceUtil.putSpInt(mContext, "version_tag", PackageUtil.getVersionCode(mContext));
        File kept = new File(FileUtil.getAppStorage(mContext), "kept.txt");
        assertTrue(kept.createNewFile());
        ShadowDialog.reset();
        final SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After the reset, null proves that the consented launch showed no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        AppTestHelper.waitUntil(again::isFinishing);
        assertTrue(kept.exists());
    }
}
