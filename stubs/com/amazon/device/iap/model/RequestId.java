// Stand-in for the Amazon Appstore SDK's RequestId: names one request to the store.
package com.amazon.device.iap.model;

public final class RequestId {
    private static int count;
    private final String id = "request-" + ++count;

    @Override
    public String toString() {
        return id;
    }
}
