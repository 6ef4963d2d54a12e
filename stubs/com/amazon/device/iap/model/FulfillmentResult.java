// Stand-in for the Amazon Appstore SDK's FulfillmentResult: what the app did with a purchase.
package com.amazon.device.iap.model;

/**
 * The SDK enum also has UNAVAILABLE.
 */
public enum FulfillmentResult { FULFILLED }
