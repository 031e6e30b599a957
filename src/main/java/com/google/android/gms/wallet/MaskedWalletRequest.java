/*
 * Parcelable request for a masked wallet: merchant and transaction ids, a price estimate with
 * currency, an optional Cart, and flags for phone, shipping address, email, minimal billing
 * address and debit. Writing goes through h.a and creation through the h CREATOR.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class MaskedWalletRequest implements SafeParcelable {
    public static final Parcelable.Creator<MaskedWalletRequest> CREATOR = new h();
    boolean allowDebit;
    Cart cart;
    String currencyCode;
    String estimatedTotalPrice;
    boolean emailRequired;
    String merchantName;
    String merchantTransactionId;
    boolean phoneNumberRequired;
    boolean shippingAddressRequired;
    private final int versionCode;
    boolean useMinimalBillingAddress;

    public MaskedWalletRequest() {
        // Starts at version 2, unlike the version 1 used by the other wallet classes shown;
        // booleans stay false and references stay null until assigned.
        this.versionCode = 2;
    }

    /**
     * Sets all eleven fields from its arguments in one step; the Cart is stored by reference, not
     * copied.
     */
    MaskedWalletRequest(int versionCode, String merchantTransactionId, boolean phoneNumberRequired, boolean shippingAddressRequired, boolean useMinimalBillingAddress, String merchantName, String estimatedTotalPrice, String currencyCode, Cart cart, boolean emailRequired, boolean allowDebit) {
        this.versionCode = versionCode;
        this.merchantTransactionId = merchantTransactionId;
        this.phoneNumberRequired = phoneNumberRequired;
        this.shippingAddressRequired = shippingAddressRequired;
        this.useMinimalBillingAddress = useMinimalBillingAddress;
        this.merchantName = merchantName;
        this.estimatedTotalPrice = estimatedTotalPrice;
        this.currencyCode = currencyCode;
        this.cart = cart;
        this.emailRequired = emailRequired;
        this.allowDebit = allowDebit;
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
        h.a(this, dest, flags);
    }
}
