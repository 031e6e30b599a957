// Stand-in for the Sinch Verification SDK's initiation result (sign-in service, not served); the stand-in never initiates a call, so none is made.
package com.sinch.verification;

public class InitiationResult {
}
