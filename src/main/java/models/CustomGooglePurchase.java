/*
 * Wraps a billing library Purchase with an isInAppProduct value fixed at construction and a
 * canelledSubs counter that only setCanelledSubs changes.
 */
package models;

import com.android.billingclient.api.Purchase;

public class CustomGooglePurchase {
    int isInAppProduct;
    /**
     * Starts at 0 until setCanelledSubs is called.
     */
    int canelledSubs=0;
    Purchase purchase;

    public CustomGooglePurchase(int isInAppProduct, Purchase purchase) {
        this.isInAppProduct = isInAppProduct;
        this.purchase = purchase;
    }

    public int getCanelledSubs() {
        return canelledSubs;
    }
    public int getIsInAppProduct() {
        return isInAppProduct;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public void setCanelledSubs(int canelledSubs) {
        this.canelledSubs = canelledSubs;
    }
}
