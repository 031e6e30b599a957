/*
 * Parcelable cart line with description, quantity, unit price, total price and currency code as
 * strings, plus an int role. Both constructors set the version, and writing is delegated to e.a
 * while the e CREATOR builds instances.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class LineItem implements SafeParcelable {
    public static final Parcelable.Creator<LineItem> CREATOR = new e();
    int role;
    String currencyCode;
    String description;
    String quantity;
    private final int versionCode;
    String totalPrice;
    String unitPrice;

    public LineItem() {
        this.role = 0;
        this.versionCode = 1;
    }

    LineItem(int versionCode, String description, String quantity, String unitPrice, String currencyCode, int role, String totalPrice) {
        // Role is first set to 0 and then overwritten below, so the final value is always the role
        // argument; for example, passing 2 leaves role at 2.
        this.role = 0;
        this.versionCode = versionCode;
        this.description = description;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.currencyCode = currencyCode;
        this.role = role;
        this.totalPrice = totalPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final int getVersionCode() {
        return this.versionCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        e.a(this, dest, flags);
    }
}
