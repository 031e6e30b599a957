/*
 * Parcelable request carrying a Google transaction id, a merchant transaction id and a Cart. The
 * no-argument constructor fixes the version at 1 and leaves the other three fields null; the
 * package constructor sets all four. Writing goes through d.a.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class FullWalletRequest implements SafeParcelable {
    public static final Parcelable.Creator<FullWalletRequest> CREATOR = new d();
    Cart cart;
    String googleTransactionId;
    String merchantTransactionId;
    private final int versionCode;

    public FullWalletRequest() {
        this.versionCode = 1;
    }

    FullWalletRequest(int versionCode, String googleTransactionId, String merchantTransactionId, Cart cart) {
        this.versionCode = versionCode;
        this.googleTransactionId = googleTransactionId;
        this.merchantTransactionId = merchantTransactionId;
        // Stores the Cart reference as given, so the request and the caller share one Cart object.
        this.cart = cart;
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
        d.a(this, dest, flags);
    }
}
