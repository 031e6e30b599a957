/*
 * Shows a pair of linked, non-cancelable dialogs built from one layout with different title and
 * message strings: a confirmation dialog and an explanation dialog. Both builders and dialogs are
 * created lazily on the first call and kept in fields, so later calls reuse the dialogs built
 * against the first activity passed in. The confirmation's positive button opens the explanation,
 * whose only button brings the confirmation back. The confirmation's negative button hands control
 * to the activity's continueAfterSave.
 */
package com.ixbeto.glideapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.auth.EditProfileActivity;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;

public class DialogAddressbookServerLegal {
	private AlertDialog confirmDialog = null;
	private GlideDialogBuilder confirmBuilder = null;
	private AlertDialog whyDialog = null;
	private GlideDialogBuilder whyBuilder = null;
	
	public void showLegalDialogs(final Activity activity) {
		Utils.log("DialogAddressbookServerLegal", "DialogAddressbookServerLegal()", 
				Log.VERBOSE);

		if(whyBuilder == null) {
			whyBuilder = new GlideDialogBuilder(activity);
			
			LayoutInflater inflater = LayoutInflater.from(activity);

			View convertView = inflater.inflate(2131493104, null, false);
			
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView message = (TextView) convertView.findViewById(R.id.message);
			title.setText(2131820612);
			message.setText(2131820611);
			whyBuilder.setView(convertView);
			
			whyBuilder.setNegativeButton(2131820610, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Utils.log("DialogAddressbookServerLegal", "WhyPopUp - continue tapped", 
							Log.VERBOSE);

					// confirmDialog is only assigned further down in this same call, but it exists
					// by the time this button can be tapped; the isShowing check keeps it from
					// being shown twice.
					if(!confirmDialog.isShowing()){
						confirmDialog.show();
					}
				}
			});
			
			whyBuilder.setCancelable(false);
			whyDialog = whyBuilder.create();
		}

		whyDialog.setCanceledOnTouchOutside(false);
		
		if(confirmBuilder == null) {
			confirmBuilder = new GlideDialogBuilder(activity);
			
			LayoutInflater inflater = LayoutInflater.from(activity);

			View convertView = inflater.inflate(2131493104, null, false);
			
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView message = (TextView) convertView.findViewById(R.id.message);
			title.setText(2131820609);
			message.setText(2131820607);
			confirmBuilder.setView(convertView);
			
			// positiveBuilder is the same builder object viewed as an AlertDialog.Builder, so both
			// buttons below land on confirmBuilder.
			AlertDialog.Builder positiveBuilder = confirmBuilder;
			positiveBuilder.setNegativeButton(2131820742, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Utils.log("DialogAddressbookServerLegal", "ConfirmPopUp - ok tapped", 
									Log.VERBOSE);
							// The activity is cast to EditProfileActivity; any other activity type
							// throws ClassCastException, which is caught and logged at INFO so
							// nothing else happens on the tap.
							try{
								((EditProfileActivity)activity).continueAfterSave();
							}
							catch(Exception e){
								Utils.log("DialogAddressbookServerLegal", Log.getStackTraceString(e), 
										Log.INFO);
							}
						}
					});

			positiveBuilder.setPositiveButton(2131820606, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Utils.log("DialogAddressbookServerLegal", 
									"ConfirmPopUp - why? tapped", 
									Log.VERBOSE);

							if(!whyDialog.isShowing()){
								whyDialog.show();
							}
						}
					});
			
			confirmBuilder.setCancelable(false);
			confirmDialog = confirmBuilder.create();
		}
		
		confirmDialog.setCanceledOnTouchOutside(false);
		
		// The confirmation is the entry point; it is not shown when the activity is already
		// finishing, though the dialogs are still built.
		if(!activity.isFinishing()){
			confirmDialog.show();
		}
	}
}
