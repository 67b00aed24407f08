/*
 * Text helpers for handing data to pages: escaping for JavaScript string literals, and reading a
 * raw stream fully as UTF-8.
 */
package me.welvelor.web.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import me.welvelor.support.utils.LogUtil;

public class BridgeUtil {
    private static final String TAG = BridgeUtil.class.getSimpleName();

    /**
     * Escapes text for a single- or double-quoted JavaScript string literal.
     */
    public static String doubleEscapeString(String text) {
        if (text == null) {
            return "";
        }
        // Backslashes must be replaced first. Done later, the backslash added before a quote would
        // itself be doubled, and the quote would then end the literal. U+2028 and U+2029 are
        // escaped because they end a line in JavaScript source.
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\f", "\\f")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public static String convertStreamToString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "Read stream failed: " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        // On a read error, the bytes read so far are still decoded and returned, and the stream is
        // closed either way.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
