/*
 * Tests the page-upgrade path reached through the main page's _Matrix bridge, and also
 * FileUtil.move. Each upgrade test queues responses on a MockWebServer, which serves them in
 * order, and calls upgradeH5 with a URL on that server, an MD5 and a length. It then waits for a
 * visible effect: an exit status caught by stopExit, or a fail dialog found by awaitDialog. The
 * installed index.html under FileUtil.getHtmlSourceDirectory is read back to tell an install apart
 * from a kept bundled page. zip and md5 build the payloads and their checksums.
 */
package me.welvelor.cos.presenter;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.R;
import me.welvelor.cos.ui.MainActivity;
import me.welvelor.cos.ui.SplashActivity;
import me.welvelor.cos.utils.FileUtil;
import me.welvelor.web.HekrWebDirect;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the page's upgradeH5 downloads a new page zip, checks its MD5, installs it and restarts. */
@RunWith(RobolectricTestRunner.class)
public class MainPresenterTest {

    private final MockWebServer mServer = new MockWebServer();
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * -1 means no exit was attempted; volatile so waitUntil sees a status written by whichever
     * thread calls System.exit.
     */
    private volatile int mExit = -1;

    @Before
    public void setUp() throws Exception {
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // Removing the manager restores normal exits for later tests, and @After runs even when a
        // test fails before its exit.
        System.setSecurityManager(null);
        mServer.shutdown();
    }

    /** restartApplication ends the process: the exit is recorded and stopped instead. */
    private void stopExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                mExit = status;
                // Throwing stops the exit so the test process survives, while the status stays in
                // mExit for the assertion.
                throw new SecurityException("exit stopped by the test");
            }
        });
    }

    @Test
    public void upgradeH5InstallsMatchingZipAndRestarts() throws Exception {
        byte[] zip = zip("index.html", "<html>v2</html>");
        mServer.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        MainActivity main = AppTestHelper.startMain().get();
        HekrWebDirect matrix = (HekrWebDirect) AppTestHelper.bridge(AppTestHelper.mainWebView(main), "_Matrix");

        stopExit();
        // The MD5 and length match the zip being served, so the install path is taken.
        matrix.upgradeH5("v2", mServer.url("/h5/v2.zip").toString(), md5(zip), zip.length);
        // Status 0 signals that the upgrade reached the restart.
        AppTestHelper.waitUntil(() -> mExit == 0);
        assertEquals("/h5/v2.zip", mServer.takeRequest().getPath());
        File index = new File(FileUtil.getHtmlSourceDirectory(mContext), "index.html");
        assertEquals("<html>v2</html>", read(index));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        // The restart is checked through the alarm the app schedules: its saved intent must point
        // at SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // The next launch keeps the installed page instead of the bundled one.
        AppTestHelper.startMain();
        assertEquals("<html>v2</html>", read(index));
    }

    /** Wrong MD5 or a server error: the download fail dialog; a zip that does not unpack: the update fail dialog. */
    @Test
    public void upgradeH5FailuresShowFailDialogs() throws Exception {
        byte[] zip = zip("index.html", "<html>bad</html>");
        byte[] escaping = zip("../outside.html", "<html>bad</html>");
        mServer.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        mServer.enqueue(new MockResponse().setResponseCode(500));
        mServer.enqueue(new MockResponse().setBody(new Buffer().write(escaping)));
        MainActivity main = AppTestHelper.startMain().get();
        WebView web = AppTestHelper.mainWebView(main);
        HekrWebDirect matrix = (HekrWebDirect) AppTestHelper.bridge(web, "_Matrix");
        File index = new File(FileUtil.getHtmlSourceDirectory(mContext), "index.html");
        String bundled = read(index);

        // An MD5 of a single zero byte does not match the served zip, so the first queued response
        // is downloaded and then rejected.
        matrix.upgradeH5("v3", mServer.url("/h5/v3.zip").toString(), md5(new byte[1]), zip.length);
        Dialog wrongMd5 = awaitDialog(null, R.string.text_dialog_download_fail_title);
        // This call gets the queued 500, so the same download fail title must appear on a new
        // dialog.
        matrix.upgradeH5("v4", mServer.url("/h5/v4.zip").toString(), md5(zip), zip.length);
        Dialog serverError = awaitDialog(wrongMd5, R.string.text_dialog_download_fail_title);
        // Neither failure touched the installed page.
        assertEquals(bundled, read(index));

        stopExit();
        // The third response has a matching MD5, but its only entry is named ../outside.html.
        // stopExit is installed first so that any restart would be recorded.
        matrix.upgradeH5("v5", mServer.url("/h5/v5.zip").toString(), md5(escaping), escaping.length);
        MaterialDialog updateFail = awaitDialog(serverError, R.string.text_dialog_update_fail_title);
        // Still -1: a zip that fails to unpack does not restart the app.
        assertEquals(-1, mExit);
        // One request per upgradeH5 call confirms that each call used its own queued response.
        assertEquals(3, mServer.getRequestCount());
        // Loading about:blank first means the later URL check can only pass if the positive button
        // reloads the installed page.
        web.loadUrl("about:blank");
        updateFail.getActionButton(DialogAction.POSITIVE).performClick();
        AppTestHelper.idle();
        assertEquals("file://" + index.getAbsolutePath(), web.getUrl());
    }

    /** FileUtil.move as its parameters read: the source's data replaces the target's, and the source goes. */
    @Test
    public void moveCarriesTheSourceToTheTarget() throws Exception {
        File source = new File(mContext.getCacheDir(), "source.zip");
        File target = new File(mContext.getCacheDir(), "target.zip");
        Files.write(source.toPath(), zip("index.html", "<html>moved</html>"));
        // A one-byte target shows that the move replaces existing data rather than leaving it in
        // place.
        Files.write(target.toPath(), new byte[1]);
        byte[] data = Files.readAllBytes(source.toPath());
        assertTrue(FileUtil.move(target, source));
        assertFalse(source.exists());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    private MaterialDialog awaitDialog(final Dialog previous, int titleId) throws Exception {
        final String title = mContext.getString(titleId);
        AppTestHelper.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring a dialog other than previous keeps a second failure with the same title
            // from being satisfied by the first failure's dialog.
            return dialog != previous && dialog instanceof MaterialDialog && dialog.isShowing()
                    && title.contentEquals(((MaterialDialog) dialog).getTitleView().getText());
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static byte[] zip(String name, String index) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the zip's central directory before the
        // bytes are read.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(index.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads to 32 hex digits,
        // so a digest starting with a zero byte still gives a full-length string.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
