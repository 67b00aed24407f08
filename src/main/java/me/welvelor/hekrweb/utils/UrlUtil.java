/*
 * String helpers for the page cache and URLs: an MD5 hex key, random alphanumeric strings, and a
 * URL's directory part.
 */
package me.welvelor.hekrweb.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.Charset;
import java.util.Random;

public class UrlUtil {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    public static String getUrlMD5(String url) {
        // Null or empty input gives an empty key instead of being hashed.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(Charset.forName("UTF-8")))) {
                // Each of the 16 digest bytes becomes two lowercase hex digits, which gives a
                // 32-character key.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * "http://host/a/index.html?x=1" -> "http://host/a/"
     */
    public static String deletingLastPathComponent(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        String path = query == -1 ? url : url.substring(0, query);
        // Keeps everything up to and including the last slash before any query. With no slash,
        // lastIndexOf gives -1 and the result is empty.
        return path.substring(0, path.lastIndexOf('/') + 1);
    }
}
