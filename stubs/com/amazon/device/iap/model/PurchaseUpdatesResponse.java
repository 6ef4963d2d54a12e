// Stand-in for the Amazon Appstore SDK's PurchaseUpdatesResponse: the store's list of a user's receipts.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * No hasMore(), so the whole list arrives in one response.
 */
public record PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts, UserData userData) {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public RequestId getRequestId() { return requestId; }
    public RequestStatus getRequestStatus() { return requestStatus; }
    public List<Receipt> getReceipts() { return receipts; }
    public UserData getUserData() { return userData; }
}
