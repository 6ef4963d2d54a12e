// Stand-in for the Amazon Appstore SDK's PurchasingService: a store where nothing is paid. Each request
// gets a fresh RequestId and is answered later on the main looper, never inside the request.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
    public static final UserData USER = new UserData("local-user", "US");

    private static PurchasingListener listener;
    private static Map<String, Product> catalogue;
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private static final List<String> fulfilled = new ArrayList<>();

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        // The context argument is ignored and only the listener is kept, so a later call replaces
        // it.
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        return answer(id -> listener.onUserDataResponse(new UserDataResponse(id, USER)));
    }

    /** Ids not in the catalogue are unavailable; with no catalogue loaded the request fails. */
    public static RequestId getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue != null && catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        ProductDataResponse.RequestStatus status = catalogue == null
                ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL;
        return answer(id -> listener.onProductDataResponse(new ProductDataResponse(id, status, found, unavailable)));
    }

    /** A purchase fails unless a test has marked its product paid. */
    public static RequestId purchase(String sku) {
        String status = catalogue == null || !catalogue.containsKey(sku) ? "INVALID_SKU"
                : receipts.containsKey(sku) ? "ALREADY_PURCHASED" : paid.contains(sku) ? "SUCCESSFUL" : "FAILED";
        Receipt receipt = status.equals("SUCCESSFUL") ? new Receipt("receipt-" + (receipts.size() + 1), sku, new Date()) : null;
        if (receipt != null) {
            receipts.put(sku, receipt);
        }
        return answer(id -> listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.valueOf(status), receipt, USER)));
    }

    /** Lists the receipts of all purchases made. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // The reset flag is ignored, so every receipt since the last reset() comes back each time,
        // whereas the Amazon SDK uses it to choose between all purchases and only those since the
        // previous call.
        List<Receipt> list = new ArrayList<>(receipts.values());
        return answer(id -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, list, USER)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // The result is ignored; only the receipt id is recorded, duplicates included, for
        // fulfilled() to report.
        fulfilled.add(receiptId);
    }

    /** Sets the products the store sells. */
    public static void loadCatalogue(List<Product> products) {
        catalogue = new HashMap<>();
        for (Product product : products) {
            catalogue.put(product.getSku(), product);
        }
    }

    /** For tests only: lets purchases of this product succeed, as if the user had paid. */
    public static void markPaid(String sku) {
        paid.add(sku);
    }

    /** The receipt ids notified as fulfilled. */
    public static List<String> fulfilled() {
        return fulfilled;
    }

    /** Forgets the catalogue, paid marks, receipts and fulfilments. */
    public static void reset() {
        catalogue = null;
        paid.clear();
        receipts.clear();
        fulfilled.clear();
    }

    private static RequestId answer(Consumer<RequestId> response) {
        RequestId id = new RequestId();
        new Handler(Looper.getMainLooper()).post(() -> response.accept(id));
        return id;
    }
}
