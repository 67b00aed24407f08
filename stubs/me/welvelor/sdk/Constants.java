// Stands in for the device-cloud SDK: test-site switch and cloud addresses (settings).
package me.welvelor.sdk;

public class Constants {
    /** Cloud WebSocket: WS_SCHEME://host:WS_PORT WS_PATH; a host with its own port keeps it. */
    public static String WS_SCHEME = "ws";
    public static int WS_PORT = 80;
    public static String WS_PATH = "/";
    /** How long a sent message waits for its reply. */
    public static long MSG_TIMEOUT_MS = 10000;

    private static boolean mTestSite;

    public static boolean isTestSite() {
        return mTestSite;
    }

    static void setTestSite(boolean testSite) {
        mTestSite = testSite;
        UrlUtil.pointAt(testSite);
    }

    public static class UrlUtil {
        public static String BASE_USER_URL;
        public static String BASE_UAA_URL;
        public static String BASE_CONSOLE_URL;

        static {
            pointAt(false);
        }

        private static void pointAt(boolean testSite) {
            String base = "http://" + CloudDomainType.DOMAIN_DEFAULT + (testSite ? "/test" : "");
            BASE_USER_URL = base + "/user/";
            BASE_UAA_URL = base + "/uaa/";
            BASE_CONSOLE_URL = base + "/console/";
        }
    }
}
