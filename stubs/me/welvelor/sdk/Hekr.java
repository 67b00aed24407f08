// Stands in for the device-cloud SDK: entry to the user, cloud client, LAN control, web module.
package me.welvelor.sdk;

import me.welvelor.sdk.web.IHekrWeb;

public class Hekr {
    private static final String WEB_FACTORY = "me.welvelor.hekrweb.HekrWebFactory";

    private static final HekrUser sUser = new HekrUser();
    private static final HekrClient sClient = new HekrClient();
    private static final HekrLANControl sLANControl = new HekrLANControl();
    private static IHekrWeb sWeb;

    public static HekrUser getHekrUser() {
        return sUser;
    }

    public static HekrClient getHekrClient() {
        return sClient;
    }

    public static HekrLANControl getHekrLANControl() {
        return sLANControl;
    }

    /** The web module is a plug-in: its factory is found by name and made once. */
    public static synchronized IHekrWeb getHekrWeb() {
        if (sWeb == null) {
            try {
                sWeb = (IHekrWeb) Class.forName(WEB_FACTORY).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Web module missing: " + WEB_FACTORY, e);
            }
        }
        return sWeb;
    }
}
