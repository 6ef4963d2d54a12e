// Stand-in for the Amazon Appstore SDK's PurchaseResponse: the store's answer to a purchase.
package com.amazon.device.iap.model;

public record PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt, UserData userData) {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    public RequestId getRequestId() { return requestId; }
    public RequestStatus getRequestStatus() { return requestStatus; }
    public Receipt getReceipt() { return receipt; }
    public UserData getUserData() { return userData; }
}
