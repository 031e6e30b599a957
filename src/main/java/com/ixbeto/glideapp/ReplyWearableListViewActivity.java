/*
 * Shows a reply menu for one conversation node and acts on the chosen entry. The node id arrives
 * in the launching intent's "id_" extra, h() builds the menu by putting two fixed entries ahead of
 * the reply_choices array, and a(index, text) acts on the chosen position. Entry 0 hands the node
 * id to AudioRecordingScreen, and entry 1 starts speech recognition, whose first result comes back
 * through onActivityResult. Any other entry sends its text, and every send ends in
 * showConfirmation, which starts a success or failure confirmation screen and closes this
 * activity.
 */
package com.ixbeto.glideapp;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.ConfirmationActivity;
import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.glideapp.model.GlideConnection;
import com.google.devrel.wcl.widgets.list.e;
import com.google.devrel.wcl.widgets.list.h;

import java.util.Arrays;
import java.util.List;

public class ReplyWearableListViewActivity extends e {

	/**
	 * Set only in onCreate. When it is null or empty, sendText fails at once, and it is passed to
	 * AudioRecordingScreen unchanged.
	 */
	String nodeId = null;
	private static final String TAG = ReplyWearableListViewActivity.class.getSimpleName();

	/**
	 * Sends the text selected by the person on the wearable device.
	 */
	private void sendText(String text) {
		// If any of these three checks fails, nothing is sent and the failure confirmation is
		// shown, so the activity still closes instead of staying on the menu.
		if (TextUtils.isEmpty(nodeId) || TextUtils.isEmpty(text) ||
				!GlideConnection.getInstance().isConnected()) {
			Log.e(TAG, "Error! can't send text since node isn't connected!");
			showConfirmation(false);
			return;
		}

		// The node id is appended to the message path, so node "abc" gives "sendTextMessage/abc".
		// The text goes out as bytes in the platform default charset, and the confirmation waits
		// for the response callback.
		GlideConnection.getInstance().sendMessage("sendTextMessage/" + nodeId, text.getBytes(),
				new SdkResponseHandler.ResponseListener() {
					@Override
					public void onResponseReceived(int response) {
						// Any response code other than RESPONSE_OK is shown as a failure.
						showConfirmation(response == SdkResponseHandler.ResponseListener.RESPONSE_OK);
					}
				});
	}

	private void showConfirmation(boolean success) {
		Intent intent = new Intent(this, ConfirmationActivity.class);

		int messageRes;
		if(success) {
			intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
					ConfirmationActivity.SUCCESS_ANIMATION);
			messageRes = R.string.msg_sent;
		} else {
			intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
					ConfirmationActivity.FAILURE_ANIMATION);
			messageRes = R.string.msg_sending_failed;
		}

		intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, getString(messageRes));

		startActivity(intent);

		// Both outcomes close the reply menu here, which leaves the confirmation screen on top.
		finish();
	}

	@Override
	public void a(int index, String stringReplyId) {
		// Positions 0 and 1 are the two entries that h() inserts ahead of the resource choices, so
		// these cases must keep the same order as those inserts.
		switch(index){
			case 0: // Send audio
				Intent intent = new Intent(this, AudioRecordingScreen.class);
				intent.putExtra("id_", nodeId);
				startActivity(intent);
				finish();
				break;
			case 1:	// Dictate text
				intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// onActivityResult checks for request code 0.
				this.startActivityForResult(intent, 0);
				break;
			default:
				// For position 2 and above, the string passed in is sent as the message.
				sendText(stringReplyId);
				break;
		}
	}

	@Override
	public h h() {
		// With three resource choices the list ends as [live audio, dictate, c1, c2, c3], so the
		// resource choice at array index i sits at menu position i+2.
		List<String> replyChoices =
				CommTypeResolver.toList(getResources().getStringArray(R.array.reply_choices));

		// Add our first two constants to the list
		replyChoices.add(0, getString(R.string.send_live_audio));
		replyChoices.add(1, getString(R.string.dictate_text));

		// Create an icons array for the menu options
		int[] replyIcons = new int[replyChoices.size()];
		// The array is sized after the two inserts, so there is one icon per entry. Every slot
		// gets the send icon, and then the first two are overwritten.
		Arrays.fill(replyIcons, R.drawable.ic_menu_send_text);
		// Set the first two icons
		replyIcons[0] = R.drawable.ic_menu_record_audio;
		replyIcons[1] = R.drawable.ic_menu_text;

		h.a_2 builder =
				new h.a_2(replyChoices.toArray(new String[replyChoices.size()]));
		builder.b(false);
		builder.a(replyIcons);
		builder.a(getString(R.string.reply_label));

		return builder.a();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String speech ="";
		// A cancelled or failed recognition sends nothing and leaves the menu open. Only the first
		// recognition result is used.
		if (requestCode == 0 && resultCode == RESULT_OK){
			List<String> results = data.getStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS);
			if (results != null) {
				speech = results.get(0);
				if(!TextUtils.isEmpty(speech))
					sendText(speech);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent messageIntent = getIntent();

		nodeId = messageIntent.getStringExtra("id_");
	}
}
