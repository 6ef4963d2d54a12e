// Stand-in for the Amazon Appstore SDK's UserDataResponse: the store's answer to a user data request.
package com.amazon.device.iap.model;

/**
 * Lacks the SDK's request status.
 */
public record UserDataResponse(RequestId requestId, UserData userData) {
    public RequestId getRequestId() { return requestId; }
    public UserData getUserData() { return userData; }
}
