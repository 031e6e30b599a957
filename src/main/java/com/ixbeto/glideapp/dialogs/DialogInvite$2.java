package com.ixbeto.glideapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button that opens the invite screen and asks it to jump straight to inviting.
 */
class DialogInvite$2 implements DialogInterface.OnClickListener {
  DialogInvite$2(Activity owner) {
    this.activity = owner;
  }

  Activity activity;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DialogInvite.launchInvite(this.activity, true, true);
  }
}
