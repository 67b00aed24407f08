// Stands in for the device-cloud SDK: the cloud host a page connects to when its device names none.
package me.welvelor.sdk;

public enum CloudHostType {
    HOST_DEFAULT(CloudDomainType.DOMAIN_DEFAULT.toString()),
    HOST_TEST_DEFAULT(CloudDomainType.DOMAIN_DEFAULT.toString());

    private final String mHost;

    CloudHostType(String host) {
        mHost = host;
    }

    @Override
    public String toString() {
        return mHost;
    }
}
