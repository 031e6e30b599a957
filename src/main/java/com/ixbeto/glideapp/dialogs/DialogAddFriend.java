/*
 * Holds an alert dialog and an edit text field, both starting as null, and defines two nested
 * listener classes for a dialog's cancel and button-click events.
 */
package com.ixbeto.glideapp.dialogs;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class DialogAddFriend {
	private AlertDialog alertDialog = null;
	private EditText editText = null;

	static class CancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			throw null;
		}
	}

	static class ClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			throw null;
		}
	}
}
