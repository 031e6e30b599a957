/*
 * Parcelable shopping cart holding a currency code, a total price string and a list of LineItem
 * objects. The public constructor fixes the version at 1 with an empty list, while the package
 * constructor sets every field. Parcel writing goes through b.a and creation through the b
 * CREATOR.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;

public class Cart implements SafeParcelable {
    public static final Parcelable.Creator<Cart> CREATOR = new b();
    ArrayList<LineItem> lineItems;

    String currencyCode;
    private final int versionCode;
    String totalPrice;

    public Cart() {
        this.versionCode = 1;
        this.lineItems = new ArrayList<>();
    }

    Cart(int versionCode, String currencyCode, String totalPrice, ArrayList<LineItem> lineItems) {
        this.versionCode = versionCode;
        this.currencyCode = currencyCode;
        this.totalPrice = totalPrice;
        // Keeps the caller's list object itself, so later changes to that list show up in this
        // cart; a null argument leaves lineItems null.
        this.lineItems = lineItems;
    }

    @Override
    public int describeContents() {
        // Zero flags no special contents such as file descriptors in the parcel.
        return 0;
    }

    public final int getVersionCode() {
        return this.versionCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        b.a(this, dest, flags);
    }
}
