/*
 * An XWalkUIClient subclass that only passes its view to the base constructor.
 */
package me.welvelor.hekrweb;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

class XUIClient extends XWalkUIClient {

    XUIClient(XWalkView view) {
        super(view);
    }
}
