// Stand-in for the Amazon Appstore SDK's UserData: the store's user and marketplace.
package com.amazon.device.iap.model;

/**
 * No getMarketplace() getter.
 */
public record UserData(String userId, String marketplace) {
    public String getUserId() { return userId; }
}
