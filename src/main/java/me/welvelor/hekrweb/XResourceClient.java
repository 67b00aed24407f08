package me.welvelor.hekrweb;

import java.util.Scanner;

import me.welvelor.cos.R;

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
        Scanner scanner = new Scanner(view.getResources().openRawResource(R.raw.webviewjavascriptdirect), "UTF-8");
        view.evaluateJavascript(scanner.useDelimiter("\\A").next(), null);
        scanner.close();
        super.onLoadStarted(view, url);
    }
}
