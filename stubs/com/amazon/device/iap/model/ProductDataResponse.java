// Stand-in for the Amazon Appstore SDK's ProductDataResponse: the store's answer to a product data request.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public record ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public RequestId getRequestId() { return requestId; }
    public RequestStatus getRequestStatus() { return requestStatus; }
    public Map<String, Product> getProductData() { return productData; }
    public Set<String> getUnavailableSkus() { return unavailableSkus; }
}
