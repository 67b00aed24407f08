// Stand-in for the Crosswalk HTTP authentication answer.
package org.xwalk.core;

public interface XWalkHttpAuthHandler {
    void cancel();
}
