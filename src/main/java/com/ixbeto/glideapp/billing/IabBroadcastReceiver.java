/*
 * Forwards every broadcast it receives, whatever the intent holds, to the one listener given at
 * construction; with a null listener it does nothing.
 */
package com.ixbeto.glideapp.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered at runtime for "com.android.vending.billing.PURCHASES_UPDATED"; tells the listener
 * that the purchases may have changed.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void onBroadcastReceived();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }
}
