// Stands in for the device-cloud SDK: hands out message ids.
package me.welvelor.sdk.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageCounter {
    private static final AtomicInteger mCount = new AtomicInteger();

    public static int increaseCount() {
        return mCount.incrementAndGet();
    }
}
