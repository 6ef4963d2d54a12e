/*
 * Drives AmazonPurchaseHandler under Robolectric against PurchasingService, whose reset,
 * loadCatalogue, purchase and markPaid calls set up the store state each test starts from. Store
 * responses reach the handler through the main looper, so idle() decides when answers arrive, and
 * tests assert both before and after it. Every callback from answer() appends its result or its
 * error to the single answers list, which keeps the order in which callbacks fired; the listener
 * given in setUp collects purchase updates in updates.
 */
package billing.amazon;

import static billing.amazon.BillingContract.ProductType.INAPP;
import static billing.amazon.BillingContract.ProductType.SUBS;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import billing.amazon.BillingContract.PurchaseException;
import billing.amazon.BillingContract.PurchaseRequest;
import billing.amazon.BillingContract.SkuRef;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseHandlerTest {
    private final List<Object> answers = new ArrayList<>();
    private final List<BillingContract.PurchaseUpdatesResult> updates = new ArrayList<>();
    private AmazonPurchaseHandler handler;

    @Before
    public void setUp() {
        PurchasingService.reset();
        PurchasingService.loadCatalogue(asList(new Product("sub", "Sub", "A month", "$1"), new Product("sub2", "Sub2", "A year", "$9")));
        handler = new AmazonPurchaseHandler(RuntimeEnvironment.getApplication(), (result, callback) -> updates.add(result));
    }

    private <T> BillingContract.ResultCallback<T> answer() {
        return new BillingContract.ResultCallback<T>() {
            @Override
            public void success(T result) { answers.add(result); }

            @Override
            public void error(Throwable error) { answers.add(error); }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetch() {
        // Fetching must come before a purchase, because launchPurchaseFlow accepts only products
        // the handler has already received.
        handler.querySubscriptionDetails(asList(new SkuRef("sub", SUBS), new SkuRef("sub2", SUBS)), answer());
        idle();
    }

    @Test
    public void connectionIsAnsweredOnUserData() {
        handler.startConnection(0L, new BillingContract.StartParams(), answer());
        // The connection is answered only once the looper runs, while endConnection and
        // flushPendingEvents answer at once, giving three code 0 answers in call order.
        assertTrue(answers.isEmpty());
        idle();
        handler.endConnection(answer());
        handler.flushPendingEvents(answer());
        handler.release();
        assertEquals("[code 0, code 0, code 0]", answers.toString());
        assertTrue(handler.isAvailable() && handler.isFeatureSupported("subscriptions"));
    }

    @Test
    public void subscriptionDetails() {
        // The duplicate, the unknown id and the INAPP entry collapse to the one known
        // subscription; the second query has no SUBS entry, answers at once with an empty list,
        // and so comes first in answers.
        handler.querySubscriptionDetails(asList(new SkuRef("sub", SUBS), new SkuRef("sub", SUBS), new SkuRef("gone", SUBS), new SkuRef("sub2", INAPP)), answer());
        handler.querySubscriptionDetails(asList(new SkuRef("sub2", INAPP)), answer());
        assertEquals("[code 0 []]", answers.toString());
        idle();
        assertEquals("[code 0 [], code 0 [ProductData[productId=sub, title=Sub, description=A month, price=$1]]]", answers.toString());
        // After reset the same fetch fails, and the third answer is a PurchaseException with code
        // FAILED.
        PurchasingService.reset();
        fetch();
        assertEquals("FAILED", ((PurchaseException) answers.get(2)).getCode());
    }

    @Test
    public void purchaseOfFetchedProductsOnly() {
        PurchaseRequest request = new PurchaseRequest("sub", "sub2");
        // Before any fetch the product is unknown, so NOT_FOUND is thrown instead of being passed
        // to a callback.
        assertEquals("NOT_FOUND", assertThrows(PurchaseException.class, () -> handler.launchPurchaseFlow(request)).getCode());
        fetch();
        // The second PurchaseRequest argument is checked against the fetched products as well, and
        // "gone" was never fetched.
        assertEquals("IN_APP_PURCHASE_INVALID_OLD_SKU", assertThrows(PurchaseException.class,
                () -> handler.launchPurchaseFlow(new PurchaseRequest("sub", "gone"))).getCode());
        // A valid request returns code 0 at once; the outcome comes later through the listener,
        // here code 6 with no purchases, since nothing was marked paid.
        assertEquals("code 0", handler.launchPurchaseFlow(request).toString());
        idle();
        assertEquals("[code 6 []]", updates.toString());
    }

    @Test
    public void purchasesAndFulfilment() {
        handler.queryPurchases(INAPP, answer());
        handler.queryPurchases(SUBS, answer());
        // One query answers at once and the other waits for the looper, so only one answer exists
        // before idle.
        assertEquals(1, answers.size());
        idle();
        handler.fulfillPurchase("receipt-1", answer());
        handler.fulfillPurchaseSilently("receipt-2", answer());
        handler.getPurchaseStatus(answer());
        handler.getStoreInfo(answer());
        // Fulfilment, status and store info all answer code 0 without idling, and both receipts
        // reach the store in call order.
        assertEquals("[code 0 [], code 0 [], code 0, code 0, code 0]", answers.toString());
        assertEquals(asList("receipt-1", "receipt-2"), PurchasingService.fulfilled());
    }

    @Test
    public void purchaseStatusCodes() {
        PurchasingService.purchase("gone");
        PurchasingService.purchase("sub");
        PurchasingService.markPaid("sub");
        PurchasingService.purchase("sub");
        PurchasingService.purchase("sub");
        idle();
        handler.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.NOT_SUPPORTED, null, null));
        // An unknown product, an unpaid subscription, a paid one, a repeat of the paid one and a
        // NOT_SUPPORTED response give, in that order, codes 4, 6, 0, 7 and -2.
        assertEquals(asList(4L, 6L, 0L, 7L, -2L), updates.stream().map(update -> update.getBillingResult().getResponseCode()).toList());
    }

    @Test
    public void storeFailuresOfQueries() {
        List<PurchaseUpdatesResponse.RequestStatus> statuses = new ArrayList<>(asList(PurchaseUpdatesResponse.RequestStatus.FAILED, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED));
        // The overrides rewrite the store responses: purchase updates take FAILED and then
        // NOT_SUPPORTED from statuses, one per response, and product data always becomes
        // NOT_SUPPORTED.
        handler = new AmazonPurchaseHandler(RuntimeEnvironment.getApplication(), null) {
            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse r) {
                super.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(r.getRequestId(), statuses.remove(0), null, null));
            }

            @Override
            public void onProductDataResponse(ProductDataResponse r) {
                super.onProductDataResponse(new ProductDataResponse(r.getRequestId(), ProductDataResponse.RequestStatus.NOT_SUPPORTED, null, null));
            }
        };
        handler.queryPurchases(SUBS, answer());
        handler.queryPurchases(SUBS, answer());
        fetch();
        // FAILED comes back as code 6 and NOT_SUPPORTED as -2, each with an empty list, while the
        // failed fetch arrives as a PurchaseException.
        assertEquals("[code 6 [], code -2 []]", answers.subList(0, 2).toString());
        assertEquals("NOT_SUPPORTED", ((PurchaseException) answers.get(2)).getCode());
    }

    @Test
    public void paidPurchase() {
        fetch();
        PurchasingService.markPaid("sub");
        handler.launchPurchaseFlow(new PurchaseRequest("sub", null));
        handler.queryPurchases(SUBS, answer());
        idle();
        // Purchase time depends on the clock, so it is read back from the update before the text
        // is compared.
        long time = updates.get(0).getPurchases().get(0).purchaseTime();
        assertEquals("code 0 [Purchase[productId=sub, purchaseToken=receipt-1, purchaseTime=" + time + ", userId=local-user]]", updates.get(0).toString());
        // answers.get(0) is the fetch result, so index 1 is the purchase query, which must list
        // the same purchase the listener saw.
        assertEquals(updates.get(0).toString(), answers.get(1).toString());
    }

    @Test
    public void responseAnsweredAtMostOnce() {
        handler = new AmazonPurchaseHandler(RuntimeEnvironment.getApplication(), null) {
            @Override
            public void onUserDataResponse(UserDataResponse response) {
                super.onUserDataResponse(response);
                // The same user data response is delivered twice, yet the connection callback is
                // answered only once.
                super.onUserDataResponse(response);
            }
        };
        handler.startConnection(0L, new BillingContract.StartParams(), answer());
        idle();
        assertEquals(1, answers.size());
    }
}
