// Stand-in for the Sinch Verification SDK's flash-call verification (sign-in service, not served): initiate() reports on the main thread that no flash call can be placed here.
package com.sinch.verification;

import android.os.Handler;
import android.os.Looper;

public class Verification {

    private final String phoneNumber;
    private final VerificationListener listener;

    /**
     * config and custom are ignored; Sinch sends both to its service.
     */
    Verification(Config config, String phoneNumber, String custom, VerificationListener listener) {
        this.phoneNumber = phoneNumber;
        this.listener = listener;
    }

    public void initiate() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitiationFailed(new Exception("flash-call verification of " + phoneNumber
                        + " is not available (no Sinch service)"));
            }
        });
    }
}
