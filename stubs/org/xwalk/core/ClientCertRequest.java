// Stand-in for the Crosswalk client certificate request.
package org.xwalk.core;

public interface ClientCertRequest {
    void cancel();
}
