/*
 * Opens `InviteActivity`, always flagged as coming from the wizard, with an extra that says
 * whether to jump straight to the invite step. The two dialog click listeners each hold an
 * activity and call `launchInvite` with that flag false or true.
 */
package com.ixbeto.glideapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.ixbeto.glideapp.InviteActivity;

public class DialogInvite {
  public static void launchInvite(Activity owner, boolean wantsActivityForResult, boolean jumpToInvite) {
    Intent intent = new Intent(owner, InviteActivity.class);
    intent.putExtra("from_wizard", true);
    intent.putExtra("should_jump_to_invite", jumpToInvite);
    // The activity is started with `startActivity` whatever the second argument is.
    owner.startActivity(intent);

  }

  static class OpenInviteClick implements DialogInterface.OnClickListener {
    OpenInviteClick(Activity owner) {
      this.activity = owner;
    }

    Activity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
      DialogInvite.launchInvite(this.activity, true, false);
    }
  }

  /**
   * Same as `OpenInviteClick`, except it passes true, so the invite screen jumps to the invite
   * step.
   */
  static class JumpToInviteClick implements DialogInterface.OnClickListener {
    JumpToInviteClick(Activity owner) {
      this.activity = owner;
    }

    Activity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
      DialogInvite.launchInvite(this.activity, true, true);
    }
  }
}
