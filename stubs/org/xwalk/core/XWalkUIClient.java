// Stand-in for the Crosswalk UI client: console, dialogs and window events of an XWalkView's page.
package org.xwalk.core;

public class XWalkUIClient {

    public enum ConsoleMessageType {
        DEBUG, ERROR, LOG, INFO, WARNING
    }

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
                                    ConsoleMessageType messageType) {
        return false;
    }

    // false lets the hosted WebView show the alert itself.
    public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        return false;
    }

    public void onJavascriptCloseWindow(XWalkView view) {
    }
}
