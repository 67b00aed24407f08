package me.welvelor.hekrweb;

import me.welvelor.cos.R;
import me.welvelor.hekrweb.utils.BridgeUtil;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

class XResourceClient extends XWalkResourceClient {

    XResourceClient(XWalkView view) {
        super(view);
    }

    /**
     * The page side of the _WebViewJavascriptBridge interface (bridge 1), as the main page gets it.
     */
    @Override
    public void onLoadStarted(XWalkView view, String url) {
        // This runs for every load that starts, so each new page gets the bridge script again.
        view.evaluateJavascript(BridgeUtil.convertStreamToString(view.getResources()
                .openRawResource(R.raw.webviewjavascriptdirect)), null);
        super.onLoadStarted(view, url);
    }
}
