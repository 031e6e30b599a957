// Stand-in for the Sinch Verification SDK's listener (sign-in service, not served): the callbacks of a flash-call verification.
package com.sinch.verification;

public interface VerificationListener {
    void onInitiated(InitiationResult initiationResult);

    void onInitiationFailed(Exception e);

    void onVerificationFailed(Exception e);

    void onVerificationFallback();

    void onVerified();
}
