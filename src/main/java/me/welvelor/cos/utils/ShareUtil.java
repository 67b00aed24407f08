/*
 * Draws the XWalkView into a bitmap and writes it as a PNG to one fixed file under the app
 * storage. That file is then offered to other apps through a chooser, with read permission granted
 * on its content URI.
 */
package me.welvelor.cos.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import me.welvelor.support.utils.LogUtil;

import org.xwalk.core.XWalkView;

public class ShareUtil {

    private static final String TAG = ShareUtil.class.getSimpleName();

    /**
     * Shares a picture of the page through the app's FileProvider.
     */
    public static void share(XWalkView view, Activity activity) {
        // Each side is at least 1, because createBitmap rejects a zero width or height, which a
        // view not yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is fixed, so each share overwrites the previous screenshot.
        File file = new File(FileUtil.getAppStorage(activity), "share/screenshot.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtil.e(TAG, "Save screenshot fail: " + e.getMessage());
            return;
        }
        // getUriForFile throws IllegalArgumentException unless the file lies under a path this
        // provider shares.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
