// Stands in for the device-cloud SDK: the cloud's domain (loopback, where runs and tests host it).
package me.welvelor.sdk;

public enum CloudDomainType {
    DOMAIN_DEFAULT("localhost");

    private final String mDomain;

    CloudDomainType(String domain) {
        mDomain = domain;
    }

    @Override
    public String toString() {
        return mDomain;
    }
}
