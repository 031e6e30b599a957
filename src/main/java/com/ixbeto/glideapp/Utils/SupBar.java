/*
 * Holds the texts and display mode for a bar, turns the mode into an integer code, and counts as
 * ready only once both texts are non-empty; reset sets every field back to null.
 */
package com.ixbeto.glideapp.Utils;

import android.text.TextUtils;

public class SupBar {

  private String    textUi       = null;
  private String    textToSend   = null;
  private String    appboyCampaign = null;
  private SupBarMode mode         = null;

  public SupBarMode getMode() {
    return mode;
  }

  /**
   * Maps SUP to 3 and NUDGE to 4; NEVER_SHOW and an unset mode both give -1.
   */
  public int getModeValue () {
    if (mode != null) {
      switch (mode) {
        case SUP:
          return 3;
        case NUDGE:
          return 4;
        default:
          return -1;
      }
    }
    return -1;
  }

  public String getTextToSend() {
    return textToSend;
  }

  public String getTextUi() {
    return textUi;
  }

  public boolean isReady() {
    return !TextUtils.isEmpty(textUi) && !TextUtils.isEmpty(textToSend);
  }

  public void reset() {
    textToSend = null;
    textUi = null;
    mode = null;
    appboyCampaign = null;
  }

  public void setMode(SupBarMode mode) {
    this.mode = mode;
  }

  public void setTextToSend(String textToSend) {
    // Removes every double quote, so the input say "hi" is stored as say hi.
    this.textToSend = textToSend.replaceAll("\"","");
  }

  public void setTextUi(String textUi) {
    this.textUi = textUi;
  }

  @Override
  public String toString() {
    return "SupBar [textUi=" + textUi + ", textToSend=" + textToSend + ", appboyCampaign=" + appboyCampaign + ", mode=" + mode + "]";
  }

  public enum SupBarMode {
    NEVER_SHOW,
    SUP,
    NUDGE,
  }
}
