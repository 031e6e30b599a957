package com.ixbeto.glideapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button that opens the invite screen without jumping straight to inviting.
 */
class DialogInvite$1 implements DialogInterface.OnClickListener {
  DialogInvite$1(Activity owner) {
    this.activity = owner;
  }

  Activity activity;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DialogInvite.launchInvite(this.activity, true, false);
  }
}
