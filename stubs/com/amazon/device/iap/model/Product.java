// Stand-in for the Amazon Appstore SDK's Product: an item the store sells.
package com.amazon.device.iap.model;

/**
 * Lacks the SDK's product type and icon.
 */
public record Product(String sku, String title, String description, String price) {
    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
}
