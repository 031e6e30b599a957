package com.ixbeto.glideapp.dialogs;

import android.content.DialogInterface;

/**
 * Cancel handler whose body always throws, so any cancel that reaches it raises an exception.
 */
class DialogAddFriend$1 implements DialogInterface.OnCancelListener {
	@Override
	public void onCancel(DialogInterface dialog) {
        throw null;
	}
}
