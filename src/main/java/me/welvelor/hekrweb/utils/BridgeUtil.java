package me.welvelor.hekrweb.utils;

public class BridgeUtil {

    /**
     * Escapes a JSON text so that it survives inside a single-quoted JavaScript string.
     */
    public static String doubleEscapeString(String javascriptString) {
        return javascriptString.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\f", "\\f")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
