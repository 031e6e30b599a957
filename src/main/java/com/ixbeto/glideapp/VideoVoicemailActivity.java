/*
 * Handles two ways into video voicemail. A view intent with a contacts data URI is resolved to a
 * phone number, matched to a Glide contact, and passed directly to VideoVoicemailManager. Any
 * other intent must carry a JSON extra describing the sender; it fills the contact field and
 * drives a received-voicemail popup whose reply, settings and dismiss actions are each logged as
 * client events. Each failure path logs a warning and finishes, and onPause finishes as well, so
 * the activity ends whenever it leaves the foreground.
 */
package com.ixbeto.glideapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts.client_events;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.managers.VideoVoicemailManager;
import com.ixbeto.glideapp.managers.VideoVoicemailManager.VideoVoicemailContact;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;
import com.ixbeto.glideapp.ui.BasicAvatarDrawable;

import java.util.List;

public class VideoVoicemailActivity extends Activity{

	private TextView titleView = null;
	private ImageView avatarView = null;
	private ImageView settingsButton = null;
	private TextView replyButton = null;
	private TextView dismissButton = null;
	private FrameLayout dismissLayer = null;
	private RelativeLayout contentLayout = null;
	/**
	 * Filled from the JSON extra on the popup path and reused by the reply button; the view-intent
	 * path builds its own contact.
	 */
	VideoVoicemailContact contact = new VideoVoicemailContact();
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause means that leaving the popup, or opening another screen over
		// it, closes it for good.
		VideoVoicemailManager.getInstance().onPopupPaused();
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones are held in portrait, while tablets may rotate.
		if(!GlideApplication.getInstance().isTablet())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Intent intent = getIntent();
		if (intent == null) {
			Utils.log("VideoVoicemailActivity", "onCreate() got a null intent", Log.WARN);
			finish();
			return;
		}
		if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)){
			Uri uri = intent.getData();
			Cursor cursor = null;
			try{
				// Only the data1 column is read; a query that throws is logged and leaves cursor
				// null, which leads to the no-match branch below.
				cursor = getContentResolver().query(uri, new String[]{
					      "data1",
					    }, null,null,null);
			}catch(Exception e){
				Utils.log("VideoVoicemailActivity", Log.getStackTraceString(e), Log.WARN);
			}
			if (cursor != null) {
				String phoneNumber = null;
				try {
					// The value is taken from the first row, and the finally block closes the
					// cursor whether or not the read succeeds.
					if (cursor.moveToFirst()) {
						phoneNumber = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
				// No rows and an empty first value both end at the empty-cursor warning.
				if (!TextUtils.isEmpty(phoneNumber)) {
					GlideAddressbookContact contact = ContactsDatabaseHelper.getInstance().getContactByNumber(phoneNumber);
					if (contact != null) {
						VideoVoicemailContact newContact = new VideoVoicemailContact();
						newContact.setGlideId(contact.getGlideId());
						newContact.setName(contact.getContactName());
						newContact.setAvatarText(contact.getAvatarText());
						newContact.setPhotoUri(contact.getPhotoUri());
						List<AddressbookContactPhone> phones = contact.getPhones();
						if(phones != null && phones.size() > 0) {
							// The first phone supplies the number and avatar color given to the
							// manager; a contact with no phones ends the activity instead.
							AddressbookContactPhone anyPhone = contact.getPhones().get(0);
							newContact.setPhoneNumber(anyPhone.getPhoneNumber());
							newContact.setAvatarColor(anyPhone.getAvatarColor());
							VideoVoicemailManager.getInstance().startVideoVoicemail(this, newContact, 17, true, null, 6);
						}
						else{
							Utils.log("VideoVoicemailActivity", "onCreate() got a contact without any phone numbers?!", Log.WARN);
							finish();

						}
					}
					else{
						Utils.log("VideoVoicemailActivity", "onCreate() got an intent that doesn't match any Glide contact?!", Log.WARN);
						finish();
					}
				}
				else{
					Utils.log("VideoVoicemailActivity", "onCreate() Got an empty cursor?!", Log.WARN);
					finish();
				}
			}
			else{
				Utils.log("VideoVoicemailActivity", "onCreate() got an intent that doesn't match any contact in NAB?! (cursor == null)", Log.WARN);
				finish();
			}		
			
		}
		else{
				String extrasJson = intent.getStringExtra("EXTRA_KEY_VIDEO_VOICEMAIL_JSON");
				if (TextUtils.isEmpty(extrasJson)) {
					Utils.log("VideoVoicemailActivity", "onCreate() got a null/empty extras", Log.WARN);
					finish();
					return;

				}
				// parseJson fills the contact field, and if it reports failure no popup is shown.
				if (!contact.parseJson(extrasJson)) {
					Utils.log("VideoVoicemailActivity", "onCreate() failed creating a vC", Log.WARN);
					finish();
					return;
				}
				GlideLogger.getInstance().logClientEventWithData(client_events.CLIENT_EVENTS_198002_VIDEO_VOICEMAIL_RECEIVED_POPUP_ANDROID_ONLY.getCode(), -1, null);
				setContentView(R.layout.popup_video_voicemail_received);
				if(contentLayout == null){
					contentLayout = (RelativeLayout) findViewById(R.id.popupContentLayout);
					// Consumes clicks on the popup so they don't reach the dismiss layer
					contentLayout.setOnClickListener(new OnClickListener() {
					
						@Override
						public void onClick(View v) {
					
						}
					});
				}
			
				if(dismissLayer == null) {
					dismissLayer = (FrameLayout) findViewById(R.id.popupDismissLayer);
					// A tap outside the content closes the popup and logs value 3, the same value
					// the dismiss button logs.
					dismissLayer.setOnClickListener(new OnClickListener() {
				
						@Override
						public void onClick(View v) {
							GlideLogger.getInstance().logClientEventWithData(client_events.CLIENT_EVENTS_198102_VIDEO_VOICEMAIL__VIDEO_VOICEMAIL_BUTTONS_ANDROID_ONLY.getCode(), 3, null);
							finish();
						}
					});
				}
				
				if(titleView==null)
					titleView = (TextView) findViewById(R.id.texttitle);
				titleView.setText(getString(R.string.new_video_voicemail_from, contact.getName()));

			
				if(avatarView == null)
					avatarView = (ImageView) findViewById(R.id.avatar);
				// Built from the parsed sender's photo, avatar text and color, with the app's
				// default avatar also set on it.
				BasicAvatarDrawable avatarDrawable = new BasicAvatarDrawable(contact.getPhotoUri(), avatarView, contact.getAvatarText(), contact.getAvatarColor());
				avatarDrawable.setDefaultAvatar(AvatarManager.getInstance().getDefaultAvatar());
				avatarView.setImageDrawable(avatarDrawable);
			
				if(settingsButton == null){
					settingsButton = (ImageView) findViewById(R.id.settings_button);
					settingsButton.setOnClickListener(new OnClickListener() {
					
						@Override
						public void onClick(View v) {
							Utils.log("VideoVoicemailActivity", "goToSettings()", 0);
							GlideLogger.getInstance().logClientEventWithData(client_events.CLIENT_EVENTS_198102_VIDEO_VOICEMAIL__VIDEO_VOICEMAIL_BUTTONS_ANDROID_ONLY.getCode(), 1, null);
							GlideLogger.getInstance().setPendingSessionReason(4);
							GlideApplication.getInstance();
							Intent glideIntent = new Intent(VideoVoicemailActivity.this, LandingPageActivity.class);
		
	
							Intent settingsIntent = new Intent(VideoVoicemailActivity.this, LandingPageActivity.class);
							settingsIntent.putExtra("request_code", 3);
							settingsIntent.putExtra("origin", "VideoVoicemail");
							// Two landing-page intents form a back stack: the top one carries
							// request code 3 and the VideoVoicemail origin, and Back from it
							// returns to the plain landing page beneath.
							TaskStackBuilder.create(GlideApplication.applicationContext)
							.addNextIntent(glideIntent)
							.addNextIntent(settingsIntent)
							.startActivities();

							finish();
							
						}
					});
				}
		
				if(replyButton == null){
					replyButton = (TextView) findViewById(R.id.remindLaterButton);
					replyButton.setOnClickListener(new OnClickListener() {
				
						@Override
						public void onClick(View v) {
							GlideApplication.getInstance();
							GlideLogger.getInstance().logClientEventWithData(client_events.CLIENT_EVENTS_198102_VIDEO_VOICEMAIL__VIDEO_VOICEMAIL_BUTTONS_ANDROID_ONLY.getCode(), 2, null);
							GlideLogger.getInstance().setPendingSessionReason(4);
							// Starts a video voicemail to the parsed sender; this handler doesn't
							// call finish itself.
							VideoVoicemailManager.getInstance().startVideoVoicemail(VideoVoicemailActivity.this, contact, 49, true, null, 5);
							
						}
					});
				}
				
				// Dismiss logs value 3 and closes the popup, while settings and reply log 1 and 2.
				if(dismissButton == null){
					dismissButton = (TextView) findViewById(R.id.updateButton);
					dismissButton.setOnClickListener(new OnClickListener() {
					
						@Override
						public void onClick(View v) {
							GlideLogger.getInstance().logClientEventWithData(client_events.CLIENT_EVENTS_198102_VIDEO_VOICEMAIL__VIDEO_VOICEMAIL_BUTTONS_ANDROID_ONLY.getCode(), 3, null);
							finish();
							
						}
					});
				}
			}

	}

}
