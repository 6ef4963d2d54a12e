package billing.amazon;

import android.content.Context;

/**
 * Factory that creates a billing client from a context, a purchase update sink and start parameters.
 */
interface BillingClientFactory {
    /**
     * Takes the context, update sink and start parameters together in one call.
     */
    com.android.billingclient.api.BillingClient createBillingClient(Context context, BillingContract.PurchaseUpdateSink sink, BillingContract.StartParams param);
}
