/*
 * Shows a prompt whose button turns on ContentResolver's master sync setting, and skips showing it
 * for six hours after the user cancels it. The dialog is built once per instance on the first
 * eligible call and reused afterwards.
 */
package com.ixbeto.glideapp.dialogs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;

public class DialogRequestMasterSync {
	/**
	 * Static, so the cooldown is shared across instances; it starts at 0, so the first call always
	 * passes, and only the cancel listener updates it.
	 */
	private static long lastShownTime = 0;
	private AlertDialog dialog = null;
	
	public void requestMasterSync(Activity a) {
		Utils.log("DialogRequestMasterSync", "requestMasterSync()", Log.VERBOSE);

		long curTime = System.currentTimeMillis();
		// Six hours: 1000 * 60 * 60 * 6 = 21,600,000 ms, which fits in an int.
		int timeInBetween = 1000 * 60 * 60 * 6;
		
		if ((curTime - lastShownTime) > timeInBetween) {	
			if (dialog == null) {

				GlideDialogBuilder builder = new GlideDialogBuilder(new ContextThemeWrapper(a,
						2131886377));

				builder.setTitle(2131821685);
				builder.setMessage(2131821684);

				builder.setNegativeButton(2131821683, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						ContentResolver.setMasterSyncAutomatically(true);
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						lastShownTime = System.currentTimeMillis();
						Utils.log("DialogRequestMasterSync", "onCancel()", 0);
					}
				});

				builder.setCancelable(true);
				dialog = builder.create();
			}

			dialog.show();
		} else {
			Utils.log("DialogRequestMasterSync", "requestMasterSync() Already Shown in the last 6 hours", 0);
		}

	}
}
