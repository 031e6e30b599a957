package com.ixbeto.glideapp.dialogs;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Holds the dialog and its text field; both start null and nothing here assigns them.
 */
public class DialogAddFriend {
	private AlertDialog alertDialog = null;
	private EditText editText = null;
}
