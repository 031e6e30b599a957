/*
 * Builds a one-field rename dialog: create() does not use this builder's own configuration but
 * assembles a fresh GlideDialogBuilder around an inflated layout with an edit text, and returns
 * that dialog. When the dialog is shown, the field is filled with the current name and the
 * keyboard is raised. The positive button stays enabled only while the text is non-blank, and
 * tapping it passes the typed text to the onSaveThreadName callback.
 */
package com.ixbeto.glideapp.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;

public class DialogChangeThreadName extends GlideDialogBuilder {

	String threadName;
	onSaveThreadName saveListener;

	public DialogChangeThreadName(Context context, String threadName,
			onSaveThreadName saveThreadName) {
		super(context);
		this.saveListener = saveThreadName;
		this.threadName = threadName;

		// Null becomes an empty string so the threadName.length() check in the show action cannot
		// throw; the dialog then opens empty with the positive button disabled.
		if (threadName == null) {
			this.threadName = "";
		}
	}

	@Override
	@SuppressLint("NewApi")
	public AlertDialog create() {

		Context context = getContext();

		GlideDialogBuilder builder = new GlideDialogBuilder(context);

		LayoutInflater inflater = LayoutInflater.from(context);

		View convertView = inflater.
				inflate(2131493009, null, false);

		final EditText editText = (EditText) 
				convertView.findViewById(2131296784);

		TextView title = (TextView) convertView.findViewById(
				R.id.title);
		
		View msg = convertView.findViewById(
				R.id.message);
		
		// The layout's message view is hidden, so only the title and the field are visible.
		msg.setVisibility(View.GONE);

		title.setText(2131821265);
		
		editText.setBackgroundResource(2131231847);
		
		builder.setPositiveButton(2131820776, 
				new DialogInterface.
				OnClickListener() {
					@Override
					public void 
					onClick(DialogInterface dialog, int which) {
						// save
						String threadName = editText.getText().toString();
						// The local threadName shadows the field and holds the typed text exactly
						// as entered, untrimmed; the callback runs before the keyboard is hidden.
						saveListener.saveThreadName(threadName);

						Utils.toggleSoftInput(getContext(), editText, false, 0);
					}
				});
		
		builder.setNegativeButton(2131820619, 
				new DialogInterface.
				OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// close without saving
						Utils.toggleSoftInput(getContext(), editText, false, 0);
					}
				});
		
		builder.setView(convertView);

		final AlertDialog dialog = builder.create();
		
		// The show action is registered after create(); inside it, threadName refers to the field
		// holding the original name, not the typed one.
		builder.setOnShowAction(new Runnable() {
			@Override
			public void run() {
				editText.setText(threadName);
				
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).
						setEnabled(threadName.length() > 0);
				
				// Keyboard, single-line mode and caret placement run 300 ms after the show action,
				// with the caret placed at the end of the prefilled name.
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
					Utils.toggleSoftInput(getContext(), editText, true, 
							InputMethodManager.SHOW_IMPLICIT);
					editText.setSingleLine();
					editText.setSelection(editText.length());	
					}
				}, 300);
			}
		});

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Blank input disables the button: typing three spaces gives "   ", which trims to
				// "" and turns the positive button off.
				dialog.getButton(
						DialogInterface.BUTTON_POSITIVE)
						.setEnabled(!s.toString().trim().equals(""));
			}
		});
		// Input is capped at 30 characters.
		editText.setFilters(new InputFilter[] { new InputFilter.
				LengthFilter(30) });

		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}

	public interface onSaveThreadName
			   {
		public void saveThreadName(String threadName);
	}	
}
