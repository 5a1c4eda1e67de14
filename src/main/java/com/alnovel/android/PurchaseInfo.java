/*
 * Parcelable holder for a purchase token and product id, written and read in the same order, token
 * first, so CREATOR can rebuild it from a Parcel.
 */
package com.alnovel.android;

import android.os.Parcel;
import android.os.Parcelable;

public class PurchaseInfo implements Parcelable {

    private String purchaseToken;

    private String productId;

    public static final Creator<PurchaseInfo> CREATOR = new Creator<PurchaseInfo>() {
        @Override
        public PurchaseInfo createFromParcel(Parcel in) {
            return new PurchaseInfo(in);
        }

        @Override
        public PurchaseInfo[] newArray(int size) {
            return new PurchaseInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(purchaseToken);
        dest.writeString(productId);

    }

    /**
     * Only CREATOR calls this constructor; its read order must match writeToParcel.
     */
    private PurchaseInfo(Parcel in) {

        purchaseToken = in.readString();
        productId = in.readString();


    }
}
