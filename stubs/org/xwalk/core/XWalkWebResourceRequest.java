// Stand-in for the Crosswalk view of a resource request.
package org.xwalk.core;

import android.net.Uri;

public interface XWalkWebResourceRequest {
    Uri getUrl();
}
