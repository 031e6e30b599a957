/*
 * Declares the steps of a phone-number login flow. They cover entering, submitting and choosing a
 * number, and submitting a code with an index, a status and a timeout callback. They also cover
 * moving to the next step, restoring saved state, going back and resetting the sequence.
 */
package com.ixbeto.glideapp.interfaces;

import android.os.Bundle;

import com.google.i18n.phonenumbers.Phonenumber;

public interface LoginSequence {
  public void onPhoneEntered(String number);
  public void submitNumber(Phonenumber.PhoneNumber someNumber, boolean generate);
  public void onNumberChosen(Phonenumber.PhoneNumber chosenNumber);
  public void submitCode(String code, int index, String status, Runnable timeout);
  public void showNextStep();
  public void restoreState(Bundle savedInstanceState);
  public void onBack();
  public void onSequenceReset();
}
