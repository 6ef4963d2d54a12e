/*
 * Maps the store's Product and Receipt objects onto the contract's ProductData and Purchase
 * records. It also makes the success PurchaseResult, with response code 0 and an empty debug
 * message.
 */
package billing.amazon;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the store's answers into the contract's results.
 */
class ResultFactory {

    static BillingContract.PurchaseResult okResult() {
        return new BillingContract.PurchaseResult.PurchaseResultBuilder()
                .setResponseCode(0L)
                .setDebugMessage("")
                .build();
    }

    static List<BillingContract.ProductData> toProductDataList(List<Product> products) {
        // A new list in the store's order; an empty input gives an empty list.
        List<BillingContract.ProductData> list = new ArrayList<>();
        for (Product product : products) {
            list.add(new BillingContract.ProductData(product.getSku(), product.getTitle(), product.getDescription(), product.getPrice()));
        }
        return list;
    }

    /** A receipt's id is its purchase's token. */
    static List<BillingContract.Purchase> toPurchaseList(List<Receipt> receipts, UserData userData) {
        List<BillingContract.Purchase> list = new ArrayList<>();
        for (Receipt receipt : receipts) {
            // Every purchase takes the same user id from userData, and the purchase time is the
            // receipt's date as epoch milliseconds.
            list.add(new BillingContract.Purchase(receipt.getSku(), receipt.getReceiptId(), receipt.getPurchaseDate().getTime(), userData.getUserId()));
        }
        return list;
    }
}
