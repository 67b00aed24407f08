/*
 * Tests the native answers MainActivity gives to calls on the page's _Matrix bridge. setUp starts
 * MainActivity through AppTestHelper and keeps its web view and the bridge object. Each test can
 * then call bridge methods directly, as page script would, and inspect what was sent back to the
 * web view, the activities started or the toasts shown. signIn walks the sign-in round trip: it
 * asks through oauthBind, builds the requested OAuthLoginActivity, checks its result and hands
 * that result back to MainActivity. The tests set QQLogin's canned answer, and tearDown clears it.
 */
package me.welvelor.cos.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.VideoView;

import com.qq.QQLogin;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.R;
import me.welvelor.web.HekrWebDirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's `_Matrix` calls that the app answers natively: log file, video, QQ sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityNativeTest {

    private MainActivity mMain;
    private WebView mWeb;
    private HekrWebDirect mMatrix;

    @Before
    public void setUp() throws Exception {
        mMain = AppTestHelper.startMain().get();
        mWeb = AppTestHelper.mainWebView(mMain);
        mMatrix = (HekrWebDirect) AppTestHelper.bridge(mWeb, "_Matrix");
    }

    @After
    public void tearDown() {
        // Clears the canned sign-in answer so a later test does not inherit it.
        QQLogin.setAnswer(null, null);
    }

    /** Job 11: log(msg) goes to the file log; createLogZip(password) zips the logs and sends {zipPath}. */
    @Test
    public void logThenCreateLogZipSendsPasswordProtectedZip() throws Exception {
        mMatrix.log("door opened 42");
        mMatrix.createLogZip("secret");

        // Uri.parse followed by getPath accepts both a file URI and a plain path in zipPath.
        String path = Uri.parse(AppTestHelper.sentJson(mWeb, "'createLogZip'").getString("zipPath")).getPath();
        // Entries are read below with the same password createLogZip received, so together with
        // isEncrypted this shows the password was applied.
        ZipFile zip = new ZipFile(path, "secret".toCharArray());
        assertTrue(zip.isEncrypted());
        StringBuilder logs = new StringBuilder();
        for (FileHeader header : zip.getFileHeaders()) {
            // Every file entry is concatenated, so the message is found whichever log file holds
            // it.
            if (!header.isDirectory()) {
                try (InputStream in = zip.getInputStream(header)) {
                    logs.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        // The collected text is also the failure message, so a miss shows what the logs held.
        assertTrue(logs.toString(), logs.toString().contains("door opened 42"));
    }

    /** Job 12: video(url) starts VideoActivity, which plays the url; an empty url starts nothing. */
    @Test
    public void videoStartsVideoActivityPlayingUrl() throws Exception {
        mMatrix.video("");
        AppTestHelper.idle();
        assertNull(shadowOf(mMain).getNextStartedActivity());

        String url = "http://localhost/clip.mp4";
        mMatrix.video(url);
        AppTestHelper.idle();
        android.content.Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from the started intent runs it as the framework would, so the URL
        // must travel inside that intent to reach the player.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.vv_video));
        assertEquals(url, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    /**
     * Job 14: oauthBind({type}) with the QQ client present signs in and sends {type, certificate, uid};
     * no QQ client: a toast and no sign-in; a refused sign-in: a toast and nothing to the page.
     */
    @Test
    public void oauthBindSendsSignInAnswerToPage() throws Exception {
        // initSDK supplies the app id before any sign-in is asked for.
        mMatrix.initSDK("{\"qqAppId\":\"1101\"}");
        mMatrix.oauthBind("{\"type\":\"QQ\"}");
        AppTestHelper.idle();
        assertEquals(mMain.getString(R.string.qq_not_installed), ShadowToast.getTextOfLatestToast());
        // Without the client package installed, no sign-in activity is started for a result.
        assertNull(shadowOf(mMain).getNextStartedActivityForResult());

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Registering a package with this name makes the app see the sign-in client as installed.
        shadowOf(mMain.getPackageManager()).installPackage(qq);
        // With no answer set yet, the sign-in is expected to end with RESULT_CANCELED.
        signIn(Activity.RESULT_CANCELED);
        AppTestHelper.sent(mWeb, "", 0);
        assertEquals(mMain.getString(R.string.oauth_fail), ShadowToast.getTextOfLatestToast());

        QQLogin.setAnswer("uid7", "cert7");
        signIn(Activity.RESULT_OK);
        JSONObject answer = AppTestHelper.sentJson(mWeb, "'oauthBind'");
        assertEquals("QQ", answer.getString("type"));
        assertEquals("cert7", answer.getString("certificate"));
        assertEquals("uid7", answer.getString("uid"));
    }

    /** Asks for the sign-in as the page does and hands the sign-in's answer back to MainActivity. */
    private void signIn(int expectedResult) throws Exception {
        mMatrix.oauthBind("{\"type\":\"QQ\"}");
        AppTestHelper.idle();
        ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(OAuthLoginActivity.class.getName(), request.intent.getComponent().getClassName());
        OAuthLoginActivity login = Robolectric.buildActivity(OAuthLoginActivity.class, request.intent).setup().get();
        // OAuthLoginActivity must finish during setup, having set its result without any user
        // input.
        assertTrue(login.isFinishing());
        assertEquals(expectedResult, shadowOf(login).getResultCode());
        // receiveResult delivers the login result to MainActivity as the framework would after the
        // login activity finishes.
        shadowOf(mMain).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }
}
