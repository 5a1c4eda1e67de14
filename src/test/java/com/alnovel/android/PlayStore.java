/*
 * Stands in for Play's billing service inside tests: a BillingClient that is always connected,
 * answers product queries from the products map, turns a launched billing flow into a purchase in
 * the owned map, and answers purchase queries from that map. Each query builds its answer at call
 * time and posts the listener call to the main looper, so a test must let that looper run before
 * the answer arrives. The product last returned by queryProductDetailsAsync is kept in shown, and
 * launchBillingFlow buys that one, so a details query has to come before any purchase. Operations
 * the app does not use throw.
 */
package com.alnovel.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test code: the Play Store as the app's BillingClient reaches it. Under Robolectric billing 5.1.0
 * finds no store and answers BILLING_UNAVAILABLE at once, so a test that needs a store hands this one
 * to the app where the app keeps its client (App.billingClient). It sells the products put in it
 * (id, type, price in INR), owns the purchases put in it, and a bought product becomes a purchase
 * reported to the app's PurchasesUpdatedListener. Answers come later on the main looper, as Play's do.
 * Billing 5.1.0 reads its query parameters only through its short-named getters (zza()).
 */
class PlayStore extends BillingClient {

    /**
     * One shared OK result, handed to every listener and returned by launchBillingFlow; the store
     * never reports another response code.
     */
    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Receives each purchase made by launchBillingFlow, the way the app's update listener hears of
     * a purchase from Play.
     */
    private final PurchasesUpdatedListener listener;
    /** Product id -> {type, price in rupees}. */
    final Map<String, String[]> products = new LinkedHashMap<>();
    /** Purchases the signed-in Play account owns, with their product type. */
    final Map<Purchase, String> owned = new LinkedHashMap<>();
    /**
     * Last ProductDetails built by queryProductDetailsAsync, so with several known ids it holds
     * the last one in the query's order; null until a query finds a product.
     */
    private ProductDetails shown;

    PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the product, or replaces it if the id is already there, and returns this so calls
     * chain, e.g. sells("m1", ProductType.SUBS, "149").sells(...).
     */
    PlayStore sells(String productId, String type, String price) {
        products.put(productId, new String[]{type, price});
        return this;
    }

    /** A purchase of the product, as Play reports it (obfuscatedAccountId as the app set it, or null). */
    static Purchase purchase(String productId, String token, boolean autoRenewing, String obfuscatedAccountId) {
        // The token also makes up the order id, so two purchases with different tokens never share
        // an order id.
        try {
            JSONObject json = new JSONObject().put("orderId", "GPA." + token).put("productId", productId)
                    .put("purchaseToken", token).put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis())
                    .put("autoRenewing", autoRenewing).put("acknowledged", false);
            // With no account id the key is left out, not written as null.
            if (obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            // JSONObject.put declares a checked exception; rethrowing it as an error keeps the
            // signature free of it and fails the test outright.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Setup succeeds, but only once the main looper runs, so the app sees the same delay it
        // would with a real connection.
        main.post(() -> stateListener.onBillingSetupFinished(OK));
    }

    /**
     * Nothing to release: the store holds no connection, and isReady stays true afterwards.
     */
    @Override
    public void endConnection() {
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        // The list is filled now from the products as they stand, so a product added before the
        // looper runs is not in this answer.
        List<SkuDetails> details = new ArrayList<>();
        for (String id : params.getSkusList()) {
            String[] product = products.get(id);
            // An id is skipped when unknown or when its type differs from the query's, so asking
            // for INAPP details of a product sold as SUBS gives an empty list, not an error.
            if (product != null && product[0].equals(params.getSkuType())) {
                // SkuDetails has no public builder, so its constructor is called through
                // reflection with product JSON; a price of "149" shows with the rupee sign and as
                // 149000000 micros.
                details.add(ReflectionHelpers.callConstructor(SkuDetails.class, ReflectionHelpers.ClassParameter.from(String.class,
                        "{\"productId\":\"" + id + "\",\"type\":\"" + product[0] + "\",\"price\":\"₹" + product[1]
                                + "\",\"price_amount_micros\":" + micros(product[1]) + ",\"price_currency_code\":\"INR\"}")));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(OK, details));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (Object o : params.zza()) {
            String id = ((QueryProductDetailsParams.Product) o).zza();
            String[] product = products.get(id);
            if (product != null) {
                // The price object is left open so a subscription can add its billing period and
                // recurrence to the same phase, while a one-time offer closes it at once.
                String price = "{\"priceAmountMicros\":" + micros(product[1]) + ",\"priceCurrencyCode\":\"INR\",\"formattedPrice\":\"₹"
                        + product[1] + "\"";
                // A SUBS product gets one base plan with one monthly pricing phase and an offer
                // token built from its id; every other type gets a one-time offer.
                String offers = product[0].equals(ProductType.SUBS)
                        ? "\"subscriptionOfferDetails\":[{\"basePlanId\":\"base\",\"offerIdToken\":\"offer-" + id
                        + "\",\"offerTags\":[],\"pricingPhases\":[" + price + ",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]"
                        : "\"oneTimePurchaseOfferDetails\":" + price + "}";
                // Each found product overwrites shown: after a query for ids a and b, both sold,
                // launchBillingFlow buys b.
                shown = ReflectionHelpers.callConstructor(ProductDetails.class, ReflectionHelpers.ClassParameter.from(String.class,
                        "{\"productId\":\"" + id + "\",\"type\":\"" + product[0] + "\",\"title\":\"" + id + "\",\"name\":\"" + id
                                + "\",\"description\":\"\"," + offers + "}"));
                details.add(shown);
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(OK, details));
    }

    /** The user pays for the product last shown; Play reports the purchase to the app. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The flow's params are not read; the product is shown, nanoTime makes each token
        // distinct, and only subscriptions auto-renew. shown must have been set by an earlier
        // details query.
        Purchase bought = purchase(shown.getProductId(), "token-" + System.nanoTime(), shown.getProductType().equals(ProductType.SUBS), null);
        // Recording the purchase with its type makes later queryPurchasesAsync calls for that type
        // return it.
        owned.put(bought, shown.getProductType());
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(bought);
        // The returned OK only says the flow started; the purchase reaches the app later, on the
        // main looper.
        main.post(() -> listener.onPurchasesUpdated(OK, purchases));
        return OK;
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        // Keeps the owned purchases whose stored type equals the type the query carries, in the
        // order they were added.
        owned.forEach((purchase, type) -> {
            if (type.equals(params.zza())) {
                purchases.add(purchase);
            }
        });
        main.post(() -> responseListener.onQueryPurchasesResponse(OK, purchases));
    }

    private static long micros(String price) {
        // Converts a rupee price to micros exactly: "149.50" becomes 149500000; more than six
        // decimals, or a result beyond a long, makes longValueExact throw ArithmeticException.
        return new java.math.BigDecimal(price).movePointRight(6).longValueExact();
    }

    // What the app never asks of the store.

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Each unused operation throws, so a test fails at once if the app starts to call it.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        throw new UnsupportedOperationException();
    }
}
