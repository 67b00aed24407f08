/*
 * Crosswalk UI client that logs and consumes console messages and alerts, and logs window-close
 * requests before the default handling.
 */
package me.welvelor.web;

import android.util.Log;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class UIClient extends XWalkUIClient {
    private static final String TAG = "UIClient";
    UIClient(XWalkView view) {
        super(view);
    }

    @Override
    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
        Log.d(TAG, "Message: " + message + " line: " + lineNumber);
        // Returning true marks the message as handled.
        return true;
    }

    /**
     * 关闭alert框
     */
    @Override
    public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        Log.d(TAG, "Url: " + url + ", message: " + message);
        // Cancelling completes the script's alert call without a dialog; returning true stops
        // Crosswalk from showing its own.
        result.cancel();
        return true;
    }

    @Override
    public void onJavascriptCloseWindow(XWalkView view) {
        Log.d(TAG, "Javascript close window");
        super.onJavascriptCloseWindow(view);
    }
}
