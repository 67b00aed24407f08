/*
 * Hands out a new XWalkWebClient on every createWebClient call.
 */
package me.welvelor.hekrweb;

import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.web.IHekrWeb;

public class HekrWebFactory implements IHekrWeb {

    @Override
    public IHekrWebClient createWebClient() {
        return new XWalkWebClient();
    }
}
