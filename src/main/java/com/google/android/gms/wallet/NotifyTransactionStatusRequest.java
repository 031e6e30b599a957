/*
 * Parcelable request reporting a transaction status: a Google transaction id, an int status and a
 * detail string. The public constructor fixes the version at 1; the package constructor sets all
 * four fields, and writing goes through i.a.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class NotifyTransactionStatusRequest implements SafeParcelable {
    public static final Parcelable.Creator<NotifyTransactionStatusRequest> CREATOR = new i();
    String detail;
    String googleTransactionId;
    /**
     * Package-visible rather than private, and no getter is declared, so same-package code reads
     * the field directly.
     */
    final int versionCode;
    /**
     * Defaults to 0 when built with the no-argument constructor.
     */
    int status;

    public NotifyTransactionStatusRequest() {
        this.versionCode = 1;
    }

    NotifyTransactionStatusRequest(int versionCode, String googleTransactionId, int status, String detail) {
        this.versionCode = versionCode;
        this.googleTransactionId = googleTransactionId;
        this.status = status;
        this.detail = detail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        i.a(this, dest, flags);
    }
}
