/*
 * Drives AmazonPurchaseHandler from two files under Robolectric. It builds a Product for each
 * catalogue JSON entry and hands the list to PurchasingService. Then it reads the calls file and
 * turns each line's whitespace-separated words into one handler method call. Every answer, error
 * and purchase update prints with a two-space indent under the echoed "> line". The main looper is
 * drained after each line, so callbacks posted to it print before the next line is read.
 */
package billing.amazon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import billing.amazon.BillingContract.ProductType;
import billing.amazon.BillingContract.ResultCallback;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, not a test: creates the handler as the billing plug-in does, loads the store's catalogue
 * (-Dcatalogue: a JSON array of id, title, description, price) and makes the calls of -Dcalls, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreStart {

    @Test
    public void run() throws Exception {
        // getString throws when an item lacks one of the four keys, and that ends the run before
        // any call is made.
        JSONArray catalogue = new JSONArray(Files.readString(Paths.get(System.getProperty("catalogue"))));
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject item = catalogue.getJSONObject(i);
            products.add(new Product(item.getString("id"), item.getString("title"), item.getString("description"), item.getString("price")));
        }
        // The products are handed over before the handler is built or any call line is read.
        PurchasingService.loadCatalogue(products);
        // The second argument receives every purchase update; it prints the result and answers its
        // callback with success at once.
        AmazonPurchaseHandler handler = new AmazonPurchaseHandler(RuntimeEnvironment.getApplication(), (result, callback) -> {
            System.out.println("  update: " + result);
            callback.success();
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            System.out.println("> " + line);
            try {
                // Only PurchaseException is caught here; any other exception ends the whole run,
                // such as an unknown product type or a missing argument word.
                call(handler, line.trim().split("\\s+"));
            } catch (BillingContract.PurchaseException e) {
                System.out.println("  error: " + e);
            }
            // Runs everything now queued on the main looper, so replies the handler posted there
            // print under this line rather than the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void call(AmazonPurchaseHandler handler, String[] words) {
        // words[0] picks the method and the remaining words are its arguments; an unrecognised
        // name only prints a notice.
        switch (words[0]) {
            case "startConnection": handler.startConnection(0L, new BillingContract.StartParams(), print()); break;
            case "querySubscriptionDetails":
                List<BillingContract.SkuRef> skus = new ArrayList<>();
                for (int i = 1; i < words.length; i++) {
                    // Each argument is id:TYPE, so "gold:SUBS" becomes SkuRef("gold", SUBS); TYPE
                    // must match a ProductType name exactly.
                    String[] sku = words[i].split(":");
                    skus.add(new BillingContract.SkuRef(sku[0], ProductType.valueOf(sku[1])));
                }
                handler.querySubscriptionDetails(skus, print());
                break;
            case "launchPurchaseFlow":
                // A third word names the product being replaced: "launchPurchaseFlow gold silver"
                // makes PurchaseRequest("gold", "silver"), while "launchPurchaseFlow gold" leaves
                // oldProduct null.
                String oldProduct = words.length > 2 ? words[2] : null;
                // launchPurchaseFlow returns its result instead of taking a callback, so it is
                // passed straight to a printing callback's success.
                print().success(handler.launchPurchaseFlow(new BillingContract.PurchaseRequest(words[1], oldProduct)));
                break;
            case "queryPurchases": handler.queryPurchases(ProductType.valueOf(words[1]), print()); break;
            case "fulfillPurchase": handler.fulfillPurchase(words[1], print()); break;
            case "fulfillPurchaseSilently": handler.fulfillPurchaseSilently(words[1], print()); break;
            case "getPurchaseStatus": handler.getPurchaseStatus(print()); break;
            case "getStoreInfo": handler.getStoreInfo(print()); break;
            case "endConnection": handler.endConnection(print()); break;
            case "flushPendingEvents": handler.flushPendingEvents(print()); break;
            case "isAvailable": print().success(handler.isAvailable()); break;
            case "isFeatureSupported": print().success(handler.isFeatureSupported(words[1])); break;
            case "release": handler.release(); break;
            default: System.out.println("  unknown call");
        }
    }

    /**
     * A fresh callback for each call that prints either outcome; T is inferred from the handler
     * method it is passed to.
     */
    private static <T> ResultCallback<T> print() {
        return new ResultCallback<T>() {
            @Override
            public void success(T result) { System.out.println("  answer: " + result); }

            @Override
            public void error(Throwable error) { System.out.println("  error: " + error); }
        };
    }
}
