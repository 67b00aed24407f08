// Stands in for the device-cloud SDK: entry to the user, cloud client, LAN control, web module.
package me.welvelor.sdk;

import me.welvelor.sdk.web.IHekrWeb;

public class Hekr {
    private static final String WEB_FACTORY = "me.welvelor.hekrweb.HekrWebFactory";

    private static final HekrUser mUser = new HekrUser();
    private static final HekrClient mClient = new HekrClient();
    private static final HekrLANControl mLANControl = new HekrLANControl();
    private static IHekrWeb mWeb;

    public static HekrUser getHekrUser() {
        return mUser;
    }

    public static HekrClient getHekrClient() {
        return mClient;
    }

    public static HekrLANControl getHekrLANControl() {
        return mLANControl;
    }

    /** The web module is a plug-in: its factory is found by name and made once. */
    public static synchronized IHekrWeb getHekrWeb() {
        if (mWeb == null) {
            try {
                mWeb = (IHekrWeb) Class.forName(WEB_FACTORY).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Web module missing: " + WEB_FACTORY, e);
            }
        }
        return mWeb;
    }
}
