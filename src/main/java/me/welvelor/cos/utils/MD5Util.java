/*
 * Computes a file's MD5 digest by streaming it in 1 KB chunks, and renders the 16 digest bytes as
 * 32 lowercase hex characters.
 */
package me.welvelor.cos.utils;

import com.blankj.utilcode.util.CloseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5Util {

    public static String getFileMD5(File file) {
        // Directories and missing paths yield null, as does any exception while hashing, after the
        // stream is closed quietly.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream inputStream = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(file);
            while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            CloseUtils.closeIOQuietly(inputStream);
            return null;
        }
        return bytesToHexString(digest.digest());
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte aSrc : src) {
            // Masking maps a negative byte into 0-255, so -1 becomes 255 and prints as ff; 10
            // prints as a and is padded to 0a.
            int v = aSrc & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
