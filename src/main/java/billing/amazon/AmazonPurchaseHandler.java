/*
 * Bridges Amazon's in-app purchasing service to the billing contract. Requests go out through
 * static PurchasingService calls, each of which returns a RequestId. The contract callback waiting
 * for that request is parked in a map under the id until the matching listener method takes it out
 * and completes it. Purchase outcomes are not tied to a parked callback; onPurchaseResponse pushes
 * them to the sink given at construction. Products must first be fetched through a subscription
 * query, which fills a local cache that launchPurchaseFlow checks. Several contract calls answer
 * at once with an OK result without contacting the store.
 */
package billing.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import logging.AppLogger;

/**
 * Handles all the interactions with Amazon Store.
 */
class AmazonPurchaseHandler implements PurchasingListener, BillingContract.PurchaseHandler {

    /**
     * Product details keyed by product id, filled from the store's product data map.
     * setProductData replaces the whole map on each successful product response, so after querying
     * set A and then set B only B's products remain, and launching a purchase for an id only in A
     * throws NOT_FOUND.
     */
    private HashMap<String, Product> productDetails = new HashMap<>();
    /**
     * Callbacks awaiting a store response, keyed by the RequestId the PurchasingService call
     * returned. Values are stored untyped, so the reader must know which result type belongs to
     * each kind of request.
     */
    private final HashMap<RequestId, BillingContract.ResultCallback<?>> pendingCallbacks = new HashMap<>();

    private Boolean connected = false;

    private final BillingContract.PurchaseUpdateSink purchaseUpdateSink;
    /**
     * Registering this object as the purchasing listener is what routes every later store response
     * into the on...Response methods below.
     */
    AmazonPurchaseHandler(Context context, BillingContract.PurchaseUpdateSink purchaseUpdateSink) {
        PurchasingService.registerListener(context, this);
        this.purchaseUpdateSink = purchaseUpdateSink;
    }

    @SuppressWarnings("unchecked")
    private <T> BillingContract.ResultCallback<T> takeCallback(RequestId id) {
        // The cast is unchecked; T is inferred from the caller's assignment, so each listener
        // method must only take ids registered with a callback of the matching result type.
        BillingContract.ResultCallback<T> callback = (BillingContract.ResultCallback<T>) pendingCallbacks.get(id);
        // Removing the entry makes each callback fire at most once; a second response for the same
        // id, or an unknown id, yields null.
        pendingCallbacks.remove(id);
        return callback;
    }

    private void putCallback(RequestId id, BillingContract.ResultCallback<?> callback) {
        pendingCallbacks.put(id, callback);
    }

    /*
    GETTER AND SETTER
     */

    protected void setProductData(Map<String, Product> productData) {
        // Copies the map so later changes to the caller's map do not reach the cache.
        productDetails = new HashMap<>(productData);
    }

    /*
    PURCHASE HANDLER CONTRACT APIS
     */

    @Override
    public Boolean isAvailable() {
        return true;
    }

    @Override
    public void queryProductDetails(BillingContract.ProductType productType, BillingContract.ResultCallback<BillingContract.SkuDetailsResult> completionCallback) {
    }

    @Override
    public void querySubscriptionDetails(List<BillingContract.SkuRef> productIdList, BillingContract.ResultCallback<BillingContract.ProductDataResult> productCallback) {
        // Only SUBS-typed ids are requested and the set drops duplicates, e.g. [subA SUBS, itemB
        // INAPP, subA SUBS] becomes {subA}.
        HashSet<String> ids = new HashSet<>();
        for (BillingContract.SkuRef sku : productIdList) {
            String id = sku.getProductId();
            BillingContract.ProductType type = sku.getProductType();
            if (type == BillingContract.ProductType.SUBS) {
                ids.add(id);
            }
        }

        // With no subscription ids the callback gets an empty OK list immediately, no store
        // request is made and the product cache is left unchanged.
        if (ids.isEmpty()) {
            BillingContract.ProductDataResult result = new BillingContract.ProductDataResult.ProductDataResultBuilder()
                    .setBillingResult(ResultFactory.okResult())
                    .setProductList(Collections.emptyList())
                    .build();
            productCallback.success(result);
        } else {
            // The callback is completed later in onProductDataResponse when the store answers this
            // request id.
            RequestId requestId = PurchasingService.getProductData(ids);
            putCallback(requestId, productCallback);
        }
    }

    @Override
    public Boolean isFeatureSupported(String feature) {
        return true;
    }

    @Override
    public BillingContract.PurchaseResult launchPurchaseFlow(BillingContract.PurchaseRequest request) {
        String newItem = request.getProduct();

        // The product must already be in the cache from a successful product response; otherwise
        // the failure is thrown synchronously instead of being returned as a result.
        if (productDetails.get(newItem) == null) {
            throw new BillingContract.PurchaseException(
                    "NOT_FOUND",
                    "Details for product " + request.getProduct() + " are not " +
                            "available. It might because products were not fetched prior to the call. Please fetch the products first.",
                    null);
        } else {
            String oldItem = request.getOldProduct();
            // The old product is only checked for presence in the cache; it is not passed to the
            // store request below.
            if (oldItem != null) {
                if (!productDetails.containsKey(oldItem)) {
                    throw new BillingContract.PurchaseException(
                            "IN_APP_PURCHASE_INVALID_OLD_SKU",
                            String.format("Details for sku %s are not " +
                                    "available. It might because skus were not fetched prior to the call. Please fetch the skus first", oldItem),
                            null);
                }
            }
        }
        // OK here only means the request was sent; the real outcome arrives later through
        // onPurchaseResponse and the purchase update sink.
        PurchasingService.purchase(newItem);
        return ResultFactory.okResult();
    }

    @Override
    public void startConnection(Long remainingTimeMillis, BillingContract.StartParams startParams, BillingContract.ResultCallback<BillingContract.PurchaseResult> onComplete) {
        // The connection callback is parked under the user-data request id and completed in
        // onUserDataResponse, while connected is set before that response arrives.
        RequestId requestId = PurchasingService.getUserData();
        Log.i("AmazonPurchaseHandler", "Starting connection " + requestId.toString());
        connected = true;
        putCallback(requestId, onComplete);
    }

    @Override
    public void fulfillPurchase(String purchaseToken, BillingContract.ResultCallback<BillingContract.PurchaseResult> callback) {
        // Fulfillment is reported to the store and OK is returned straight away, without waiting
        // for any confirmation.
        PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);
        callback.success(ResultFactory.okResult());
    }

    @Override
    public void getPurchaseStatus(BillingContract.ResultCallback<BillingContract.PurchaseHistoryResult> onComplete) {
        // Reports OK without attaching any purchase history.
        onComplete.success(new BillingContract.PurchaseHistoryResult.PurchaseHistoryResultBuilder()
                .setBillingResult(ResultFactory.okResult())
                .build());
    }

    @Override
    public void getStoreInfo(BillingContract.ResultCallback<BillingContract.StoreInfoResult> callback) {
        callback.success(new BillingContract.StoreInfoResult.StoreInfoResultBuilder()
                .setBillingResult(ResultFactory.okResult())
                .build());
    }

    @Override
    public void fulfillPurchaseSilently(String purchaseToken, BillingContract.ResultCallback<BillingContract.PurchaseResult> callback) {
        PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);
    }

    @Override
    public void endConnection(BillingContract.ResultCallback<BillingContract.PurchaseResult> onComplete) {
        onComplete.success(ResultFactory.okResult());
    }

    @Override
    public void queryPurchases(BillingContract.ProductType productType, BillingContract.ResultCallback<BillingContract.PurchaseUpdatesResult> sink) {
        // Only subscription queries reach the store; passing true asks for the full purchase
        // history rather than only changes since the previous call. Other product types get an
        // empty OK list at once.
        if (productType == BillingContract.ProductType.SUBS) {
            RequestId requestId = PurchasingService.getPurchaseUpdates(true);
            putCallback(requestId, sink);
        } else {
            sink.success(new BillingContract.PurchaseUpdatesResult.PurchaseUpdatesResultBuilder()
                    .setPurchases(Collections.<BillingContract.Purchase>emptyList())
                    .setBillingResult(ResultFactory.okResult())
                    .build());
        }
    }

    @Override
    public void flushPendingEvents(BillingContract.ResultCallback<BillingContract.PurchaseResult> completionCallback) {
        completionCallback.success(ResultFactory.okResult());
    }

    @Override
    public void release() {
        // Delegates to the protected onReset hook, which a subclass can override to clear its own
        // state.
        onReset();
    }

    /*
    AMAZON IAP API CALLBACKS
     */

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        Log.i("AmazonPurchaseHandler", "onProductDataResponse " + productDataResponse.getRequestId());
        // Responses whose request id has no parked callback are dropped before their status is
        // read.
        BillingContract.ResultCallback<BillingContract.ProductDataResult> listener = takeCallback(productDataResponse.getRequestId());
        if (listener == null) {
            return;
        }

        Log.i("AmazonPurchaseHandler", "onProductDataResponse request status: " + productDataResponse.getRequestStatus().toString());
        switch (productDataResponse.getRequestStatus()) {
            case SUCCESSFUL:
                // The products list and the cache come from the same response map, so
                // launchPurchaseFlow will accept any id returned here.
                List<Product> products = new ArrayList<>(productDataResponse.getProductData().values());
                // update the local copy of products
                setProductData(productDataResponse.getProductData());
                // Send the success response
                BillingContract.ProductDataResult resultSuccess = new BillingContract.ProductDataResult.ProductDataResultBuilder()
                        .setProductList(ResultFactory.toProductDataList(products))
                        .setBillingResult(ResultFactory.okResult()).build();
                listener.success(resultSuccess);
                break;
            case FAILED:
                listener.error(new BillingContract.PurchaseException("FAILED", "Failed to get data", null));
                break;
            case NOT_SUPPORTED:
                listener.error(new BillingContract.PurchaseException("NOT_SUPPORTED", "Feature is not supported",  null));
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        /*
        Assuming one transaction per request
         */
        BillingContract.PurchaseResult.PurchaseResultBuilder purchaseResultBuilder = new BillingContract.PurchaseResult.PurchaseResultBuilder();
        // Purchase responses are not matched to a parked callback; whatever the store reports is
        // forwarded to the sink given at construction.
        List<BillingContract.Purchase> successPurchases = new ArrayList<>();

        switch (purchaseResponse.getRequestStatus()) {
            // Each store status is mapped to a numeric response code, and only the successful case
            // contributes purchases.
            case SUCCESSFUL:
                purchaseResultBuilder.setResponseCode(0L);
                List<Receipt> receipts = new ArrayList<>();
                // The single receipt is wrapped in a list so the shared list converter can be
                // reused together with the response's user data.
                receipts.add(purchaseResponse.getReceipt());
                UserData userData = purchaseResponse.getUserData();
                List<BillingContract.Purchase> purchaseList = ResultFactory.toPurchaseList(receipts, userData);
                successPurchases.addAll(purchaseList);
                break;
            case INVALID_SKU:
                purchaseResultBuilder.setResponseCode(4L);
                break;
            case NOT_SUPPORTED:
                purchaseResultBuilder.setResponseCode(-2L);
                break;
            case ALREADY_PURCHASED:
                purchaseResultBuilder.setResponseCode(7L);
                break;
            case FAILED:
                purchaseResultBuilder.setResponseCode(6L);
                break;
        }

        // Every non-successful status yields an empty purchase list alongside its response code,
        // with an empty debug message in all cases.
        BillingContract.PurchaseUpdatesResult result = new BillingContract.PurchaseUpdatesResult.PurchaseUpdatesResultBuilder()
                .setBillingResult(purchaseResultBuilder.setDebugMessage("").build())
                .setPurchases(successPurchases)
                .build();

        // Failures reported by the sink are only logged and success needs no action, so nothing is
        // retried.
        purchaseUpdateSink.onPurchasesUpdated(result, new BillingContract.CompletionCallback() {
            @Override
            public void error(Throwable error) {
                AppLogger.error("AmazonPurchaseHandler", "onPurchaseUpdated handler error: " + error);
            }

            @Override
            public void success() { }
        });
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        List<BillingContract.Purchase> resultSuccess = new ArrayList<>();
        BillingContract.PurchaseResult.PurchaseResultBuilder responseBuilder = new BillingContract.PurchaseResult.PurchaseResultBuilder();

        // The callback is taken before the status is mapped, so the result is built even when
        // nobody is waiting and then discarded.
        BillingContract.ResultCallback<BillingContract.PurchaseUpdatesResult> listener = takeCallback(purchaseUpdatesResponse.getRequestId());

        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
                responseBuilder.setResponseCode(0L);
                // All receipts in the response are converted together with the response's user
                // data.
                List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                UserData userData = purchaseUpdatesResponse.getUserData();
                List<BillingContract.Purchase> purchaseList = ResultFactory.toPurchaseList(receipts, userData);
                resultSuccess.addAll(purchaseList);
                break;

            case FAILED:
                responseBuilder.setResponseCode(6L);
                break;

            case NOT_SUPPORTED:
                responseBuilder.setResponseCode(-2L);
                break;
        }

        // A missing callback means the response belongs to no pending queryPurchases call.
        if (listener != null) {
            listener.success(new BillingContract.PurchaseUpdatesResult.PurchaseUpdatesResultBuilder()
                    .setBillingResult(responseBuilder.setDebugMessage("").build())
                    .setPurchases(resultSuccess)
                    .build());
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        Log.i("AmazonPurchaseHandler", "onUserDataResponse " + userDataResponse.getRequestId().toString());
        // The user data carried by the response is not read; the connection callback is completed
        // with OK whenever the response arrives, whatever its request status.
        BillingContract.ResultCallback<BillingContract.PurchaseResult> listener = takeCallback(userDataResponse.getRequestId());
        if (listener == null) {
            return;
        }

        listener.success(ResultFactory.okResult());
    }

    /**
     * Only release calls this in the code shown; subclasses can override it.
     */
    protected void onReset() {
        /*
        Empty as we don't have anything to do.
         */
    }
}
