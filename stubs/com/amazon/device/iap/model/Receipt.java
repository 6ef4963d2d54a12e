// Stand-in for the Amazon Appstore SDK's Receipt: the record of one purchase.
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * No cancel date or product type.
 */
public record Receipt(String receiptId, String sku, Date purchaseDate) {
    public String getReceiptId() { return receiptId; }
    public String getSku() { return sku; }
    public Date getPurchaseDate() { return purchaseDate; }
}
