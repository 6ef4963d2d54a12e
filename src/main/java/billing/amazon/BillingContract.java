/*
 * Declares the types a store handler and its caller exchange. Most calls answer through
 * ResultCallback; launchPurchaseFlow returns its PurchaseResult directly. Purchases that answer no
 * request go to PurchaseUpdateSink, whose receiver acknowledges each with a CompletionCallback.
 * Every result shares Result's billingResult, whose response code carries the store's answer. Each
 * result kind is filled by its own builder, and toString prints the code followed by any list.
 */
package billing.amazon;

import java.util.List;

/**
 * The purchase contract: what a store's handler implements, and what its caller (the billing
 * plug-in) passes and gets back.
 */
interface BillingContract {

    interface PurchaseHandler {
        Boolean isAvailable();
        void queryProductDetails(ProductType productType, ResultCallback<SkuDetailsResult> completionCallback);
        void querySubscriptionDetails(List<SkuRef> productIdList, ResultCallback<ProductDataResult> productCallback);
        Boolean isFeatureSupported(String feature);
        PurchaseResult launchPurchaseFlow(PurchaseRequest request);
        void startConnection(Long remainingTimeMillis, StartParams startParams, ResultCallback<PurchaseResult> onComplete);
        void fulfillPurchase(String purchaseToken, ResultCallback<PurchaseResult> callback);
        void getPurchaseStatus(ResultCallback<PurchaseHistoryResult> onComplete);
        void getStoreInfo(ResultCallback<StoreInfoResult> callback);
        void fulfillPurchaseSilently(String purchaseToken, ResultCallback<PurchaseResult> callback);
        void endConnection(ResultCallback<PurchaseResult> onComplete);
        void queryPurchases(ProductType productType, ResultCallback<PurchaseUpdatesResult> sink);
        void flushPendingEvents(ResultCallback<PurchaseResult> completionCallback);
        void release();
    }

    interface ResultCallback<T> {
        void success(T result);
        void error(Throwable error);
    }

    interface CompletionCallback {
        void success();
        void error(Throwable error);
    }

    /** Gets each purchase's outcome, which answers no request. */
    interface PurchaseUpdateSink {
        void onPurchasesUpdated(PurchaseUpdatesResult result, CompletionCallback callback);
    }

    enum ProductType { SUBS, INAPP }

    /**
     * Carries no fields; startConnection takes it as an argument only.
     */
    class StartParams {
    }

    /**
     * The get-style methods return the same values as the record's own accessors.
     */
    record SkuRef(String productId, ProductType productType) {
        String getProductId() { return productId; }
        ProductType getProductType() { return productType; }
    }

    /** oldProduct is null when no product is replaced. */
    record PurchaseRequest(String product, String oldProduct) {
        String getProduct() { return product; }
        String getOldProduct() { return oldProduct; }
    }

    /**
     * Unchecked, so handler methods can throw it without declaring it; toString gives "code
     * message", which the start program prints after "error:".
     */
    class PurchaseException extends RuntimeException {
        private final String code;
        private final Object details;

        PurchaseException(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }

        String getCode() { return code; }

        @Override
        public String toString() { return code + " " + getMessage(); }
    }

    /**
     * Fields are set only through PurchaseResultBuilder; toString shows the code alone, e.g. "code
     * 0", and leaves out debugMessage.
     */
    class PurchaseResult {
        private Long responseCode;
        private String debugMessage;

        Long getResponseCode() { return responseCode; }

        @Override
        public String toString() { return "code " + responseCode; }

        static class PurchaseResultBuilder {
            /**
             * The builder fills one instance and build() returns that same object, so a setter
             * called after build changes the result already handed out; the builders below work
             * the same way.
             */
            private final PurchaseResult result = new PurchaseResult();

            PurchaseResultBuilder setResponseCode(Long responseCode) { result.responseCode = responseCode; return this; }
            PurchaseResultBuilder setDebugMessage(String debugMessage) { result.debugMessage = debugMessage; return this; }
            PurchaseResult build() { return result; }
        }
    }

    record ProductData(String productId, String title, String description, String price) {
    }

    record Purchase(String productId, String purchaseToken, long purchaseTime, String userId) {
    }

    /** What every result below holds: the store's response code. */
    class Result {
        /**
         * Set only through the builders and null until setBillingResult is called, in which case
         * toString prints "null".
         */
        PurchaseResult billingResult;

        PurchaseResult getBillingResult() { return billingResult; }

        @Override
        public String toString() { return String.valueOf(billingResult); }
    }

    class SkuDetailsResult extends Result {
    }

    class PurchaseHistoryResult extends Result {
        static class PurchaseHistoryResultBuilder {
            private final PurchaseHistoryResult result = new PurchaseHistoryResult();

            PurchaseHistoryResultBuilder setBillingResult(PurchaseResult billingResult) { result.billingResult = billingResult; return this; }
            PurchaseHistoryResult build() { return result; }
        }
    }

    class StoreInfoResult extends Result {
        static class StoreInfoResultBuilder {
            private final StoreInfoResult result = new StoreInfoResult();

            StoreInfoResultBuilder setBillingResult(PurchaseResult billingResult) { result.billingResult = billingResult; return this; }
            StoreInfoResult build() { return result; }
        }
    }

    class ProductDataResult extends Result {
        private List<ProductData> productList;

        List<ProductData> getProductList() { return productList; }

        /**
         * Prints e.g. "code 0 [ProductData[productId=gold, title=..., description=...,
         * price=...]]" using the record's generated toString.
         */
        @Override
        public String toString() { return billingResult + " " + productList; }

        static class ProductDataResultBuilder {
            private final ProductDataResult result = new ProductDataResult();

            ProductDataResultBuilder setBillingResult(PurchaseResult billingResult) { result.billingResult = billingResult; return this; }
            ProductDataResultBuilder setProductList(List<ProductData> productList) { result.productList = productList; return this; }
            ProductDataResult build() { return result; }
        }
    }

    class PurchaseUpdatesResult extends Result {
        private List<Purchase> purchases;

        List<Purchase> getPurchases() { return purchases; }

        @Override
        public String toString() { return billingResult + " " + purchases; }

        static class PurchaseUpdatesResultBuilder {
            private final PurchaseUpdatesResult result = new PurchaseUpdatesResult();

            PurchaseUpdatesResultBuilder setBillingResult(PurchaseResult billingResult) { result.billingResult = billingResult; return this; }
            PurchaseUpdatesResultBuilder setPurchases(List<Purchase> purchases) { result.purchases = purchases; return this; }
            PurchaseUpdatesResult build() { return result; }
        }
    }
}
