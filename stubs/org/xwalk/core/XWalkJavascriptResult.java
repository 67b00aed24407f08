// Stand-in for the Crosswalk answer to a JavaScript dialog.
package org.xwalk.core;

public interface XWalkJavascriptResult {
    void cancel();
}
