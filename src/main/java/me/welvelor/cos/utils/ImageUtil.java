/*
 * Turns an image file into a Base64 string, and a Base64 string back into a Bitmap. The encode
 * path checks that the file exists, reads only its bounds, downsamples by the smaller side divided
 * by 300, re-encodes the Bitmap as PNG and Base64-encodes it without line breaks. The decode path
 * turns Base64 into bytes and hands them to BitmapFactory.
 */
package me.welvelor.cos.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import me.welvelor.support.utils.LogUtil;

public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * 读取本地图片的Bitmap，并且把它转换成Base64格式
     */
    public static String getBitmapBase64(String path) throws IOException {
        return getBitmapBase64(scalePhoto(path));
    }

    /**
     * 把Base64格式的图片转换成Bitmap
     */
    public static Bitmap getBitmapFromBase64(String base64) {
        byte[] bytes = base64ToBytes(base64);
        return getBitmapFromBytes(bytes, null);
    }

    /**
     * 将Bitmap压缩为PNG并转换成Base64格式
     */
    private static String getBitmapBase64(Bitmap bitmap) {
        return bytesToBase64(getBitmapArray(bitmap));
    }

    private static byte[] getBitmapArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    private static String bytesToBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] base64ToBytes(String base64) {
        // DEFAULT decoding also accepts the unwrapped text that bytesToBase64 produces.
        return Base64.decode(base64, Base64.DEFAULT);
    }

    private static Bitmap getBitmapFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        if (null == bytes) {
            return null;
        }
        if (null == opts) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        }
    }

    private static Bitmap scalePhoto(String path) throws IOException {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            throw new IOException("File is not found");
        }
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        // This first pass fills outWidth and outHeight without allocating pixels.
        bfOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bfOptions);
        int width = bfOptions.outWidth;
        int height = bfOptions.outHeight;

        int SCALE_NUM = 300;

        // The smaller ratio wins: 1200x900 gives min(4, 3) = 3. Images under 300 pixels on a side
        // give 0, which BitmapFactory treats like 1, meaning no downsampling.
        int sampleSize = Math.min(
                (width / SCALE_NUM),
                (height / SCALE_NUM));
        // 图片按scale值缩小
        bfOptions.inJustDecodeBounds = false;
        bfOptions.inSampleSize = sampleSize;
        bfOptions.inPurgeable = true;

        // decodeFile returns null for an unreadable image.
        Bitmap bm = BitmapFactory.decodeFile(path, bfOptions);
        if (null == bm) {
            throw new IOException("File is not an image");
        }
        LogUtil.e(TAG, "Bitmap: " + bm.getHeight()+ "===" + bm.getWidth());
        return bm;
    }
}
