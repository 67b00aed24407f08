/*
 * Drives the `_Matrix` bridge on the main activity and checks what reaches the page for photo
 * picking, QR scanning, location and status bar colour. Each test calls start with the permissions
 * to grant, then calls a bridge method and idles the main looper where the work is posted. It then
 * feeds in the result the started activity would return through Robolectric's shadows, and reads
 * the script sent to the WebView. Helpers write real PNG files with ImageIO and decode the Base64
 * image in the page's reply to check its size.
 */
package me.welvelor.web;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import me.welvelor.cos.AppTestHelper;
import me.welvelor.cos.R;
import me.welvelor.cos.ui.CaptureActivity;
import me.welvelor.cos.ui.MainActivity;

import static me.welvelor.cos.AppTestHelper.pageData;
import static me.welvelor.cos.AppTestHelper.sent;
import static me.welvelor.cos.AppTestHelper.sentJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos, QR scan, location and status bar colour, as the main page asks for them through `_Matrix`. */
@RunWith(RobolectricTestRunner.class)
public class HekrWebDirectDeviceTest {

    /**
     * These three fields are set by start, so each test calls start before touching them.
     */
    private MainActivity mActivity;
    private WebView mWebView;
    private HekrWebDirect mMatrix;

    private void start(String... granted) throws Exception {
        // Permissions are granted to the application before the activity starts, so its first
        // permission check already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        mActivity = AppTestHelper.startMain().get();
        mWebView = AppTestHelper.mainWebView(mActivity);
        mMatrix = (HekrWebDirect) AppTestHelper.bridge(mWebView, "_Matrix");
    }

    /** A missing file among the picked ones is skipped and the rest still go to the page. */
    @Test
    public void takePhotoSendsEachPickedImageToThePage() throws Exception {
        start();
        // The paths are a 4x3 image, a file that does not exist, and a 2x5 image, in that order.
        List<String> paths = Arrays.asList(image(4, 3), "/no/such/photo.png", image(2, 5));
        // The count goes in as a string, "3" here.
        mMatrix.takePhoto("photo1", String.valueOf(paths.size()));
        // Idling runs the posted work that opens the picker.
        AppTestHelper.idle();
        ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals("me.iwf.photopicker.PhotoPickerActivity", picker.intent.getComponent().getClassName());
        // The picked paths come back under SELECTED_PHOTOS with RESULT_OK, as the picker would
        // return them.
        shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(paths)));
        // Exactly two photo events: the missing file is dropped and the others keep their order,
        // 4x3 first and 2x5 second.
        List<String> replies = sent(mWebView, "CustomEvent('photo')", 2);
        assertPhoto(replies.get(0), 4, 3);
        assertPhoto(replies.get(1), 2, 5);
    }

    /** Refused permissions: the toast and no scanner; granted: the scanned code goes to the page. */
    @Test
    public void scanQRCodeSendsTheCodeToThePage() throws Exception {
        // With no permissions granted, scanning must ask for them first.
        start();
        mMatrix.scanQRCode("scan1");
        AppTestHelper.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Every requested permission is answered as denied.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        mActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        AppTestHelper.idle();
        assertEquals(mActivity.getString(R.string.tip_camera_auth_fail), ShadowToast.getTextOfLatestToast());
        // Consumes each started intent until none are left, checking that none opened the scanner.
        for (Intent started; (started = shadowOf(mActivity).getNextStartedActivity()) != null; ) {
            assertNotEquals(CaptureActivity.class.getName(), String.valueOf(started.getComponent()));
        }

        // Once granted at application level, the second scan goes straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        mMatrix.scanQRCode("scan2");
        AppTestHelper.idle();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "HELLO-42"));
        // The reply carries the key of the scan that produced it, "scan2" and not the refused
        // "scan1".
        JSONObject reply = sentJson(mWebView, "CustomEvent('qrcode')");
        assertEquals("scan2", reply.getString("key"));
        assertEquals("HELLO-42", reply.getString("qrcode"));
    }

    /** The last known location, or the location service's error; on MIUI its own location switch counts. */
    @Test
    public void getLocationSendsTheLastKnownLocation() throws Exception {
        start(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.25);
        location.setLongitude(120.5);
        // The location gets the current time as its fix time.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // getLocation sends the stored values back, compared within 1e-9.
        mMatrix.getLocation();
        JSONObject reply = sentJson(mWebView, "CustomEvent('getLocation')");
        assertEquals(120.5, reply.getDouble("longitude"), 1e-9);
        assertEquals(30.25, reply.getDouble("latitude"), 1e-9);

        // No last known location: the location service's error reaches the page.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // With no last known location the reply carries a non-zero errorCode and a message, and no
        // coordinates.
        mMatrix.getLocation();
        reply = sentJson(mWebView, "CustomEvent('getLocation')");
        assertNotEquals(0, reply.getInt("errorCode"));
        assertTrue(reply.getString("errorMessage").length() > 0);
        assertTrue(!reply.has("longitude"));
        // On MIUI, a location switch turned off in its own settings counts as refused.
        ShadowBuild.setManufacturer("Xiaomi");
        // Fine location is set to ignored in AppOps for this uid and package, which on a Xiaomi
        // build must yield errorCode -1.
        AppOpsManager appOps = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_FINE_LOCATION, Process.myUid(),
                mActivity.getPackageName(), AppOpsManager.MODE_IGNORED);
        mMatrix.getLocation();
        reply = sentJson(mWebView, "CustomEvent('getLocation')");
        assertEquals(-1, reply.getInt("errorCode"));
        assertEquals("location is not permission", reply.getString("errorMessage"));
    }

    @Test
    public void setStatusBarColorRecoloursTheStatusBar() throws Exception {
        start();
        // The colour before any call is the baseline for the change.
        int before = mActivity.getWindow().getStatusBarColor();
        // "#FF0000" must give a colour with red above zero and no green or blue.
        mMatrix.setStatusBarColor("#FF0000");
        AppTestHelper.idle();
        int red = mActivity.getWindow().getStatusBarColor();
        assertNotEquals(before, red);
        assertTrue(android.graphics.Color.red(red) > 0);
        assertEquals(0, android.graphics.Color.green(red) + android.graphics.Color.blue(red));
        // A word and a five-digit hex string must both leave the colour as it was and must not
        // throw.
        mMatrix.setStatusBarColor("not-a-colour");
        mMatrix.setStatusBarColor("#12345");
        AppTestHelper.idle();
        assertEquals(red, mActivity.getWindow().getStatusBarColor());
    }

    /**
     * Writes a black PNG of the given size into the cache directory and returns its path.
     */
    private String image(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /**
     * Reads the JSON the script carries, checks its key is "photo1", and decodes the Base64 PNG. A
     * null from ImageIO means the bytes are no image format it can read. Comparing "WxH" strings
     * shows both sizes in one failure message.
     */
    private static void assertPhoto(String script, int width, int height) throws Exception {
        JSONObject reply = new JSONObject(pageData(script));
        assertEquals("photo1", reply.getString("key"));
        byte[] png = android.util.Base64.decode(reply.getString("image"), android.util.Base64.DEFAULT);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertNotNull("not an image", image);
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }
}
