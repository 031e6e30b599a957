/*
 * Holds the single video voicemail manager, which tracks the popup flag and routes a recording
 * request to a chat screen. VideoVoicemailContact describes the person and is filled from JSON by
 * parseJson. startVideoVoicemail then picks, in order, an explicit thread, the contact's stored
 * glide user, or the contact's phone number, and opens BroadcastActivity that way. Both
 * onPopupPaused and startVideoVoicemail clear the popup flag.
 */
package com.ixbeto.glideapp.managers;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.model.GlideUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video voicemail: leaving a video message for a contact, either from the "new video voicemail"
 * popup (VideoVoicemailActivity) or from the contacts app. Only one popup is shown at a time.
 */
public class VideoVoicemailManager {

    private static final VideoVoicemailManager instance = new VideoVoicemailManager();

    /**
     * Set back to false by onPopupPaused and by startVideoVoicemail.
     */
    private boolean popupShowing = false;

    private VideoVoicemailManager() {
    }

    public static VideoVoicemailManager getInstance() {
        return instance;
    }

    /**
     * The person a video voicemail is for: a glide user, an address-book contact, or both.
     */
    public static class VideoVoicemailContact {
        private String contactId;
        private String glideId;
        private String name;
        private String phoneNumber;
        private String photoUri;
        private String avatarText;
        private int avatarColor;

        public String getContactId() {
            return contactId;
        }

        public void setContactId(String contactId) {
            this.contactId = contactId;
        }

        public String getGlideId() {
            return glideId;
        }

        public void setGlideId(String glideId) {
            this.glideId = glideId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getPhotoUri() {
            return photoUri;
        }

        public void setPhotoUri(String photoUri) {
            this.photoUri = photoUri;
        }

        public String getAvatarText() {
            return avatarText;
        }

        public void setAvatarText(String avatarText) {
            this.avatarText = avatarText;
        }

        public int getAvatarColor() {
            return avatarColor;
        }

        public void setAvatarColor(int avatarColor) {
            this.avatarColor = avatarColor;
        }

        /**
         * Reads the voicemail JSON (glideId, name, phone, photoUri, avatarText, avatarColor,
         * contactId); false when it is not JSON or names neither a user nor a phone.
         */
        public boolean parseJson(String json) {
            try {
                // Only this constructor can throw JSONException, because the opt getters return
                // defaults instead. Invalid JSON therefore leaves every field as it was.
                JSONObject o = new JSONObject(json);
                // A missing key gives null for the ids, phone, photo and avatar text, an empty
                // name and colour 0. Every field is reassigned, so a second parse leaves nothing
                // from the first.
                glideId = o.optString("glideId", null);
                name = o.optString("name", "");
                phoneNumber = o.optString("phone", null);
                photoUri = o.optString("photoUri", null);
                avatarText = o.optString("avatarText", null);
                avatarColor = o.optInt("avatarColor", 0);
                contactId = o.optString("contactId", null);
            } catch (JSONException e) {
                Utils.log("VideoVoicemailManager", Log.getStackTraceString(e), Log.WARN);
                return false;
            }
            // An empty value counts as missing. {"glideId":"","phone":"123"} passes on the phone
            // number, while {"name":"Ann"} alone returns false even though its name was stored.
            return !TextUtils.isEmpty(glideId) || !TextUtils.isEmpty(phoneNumber);
        }
    }

    public void onPopupPaused() {
        popupShowing = false;
    }

    /**
     * Opens the chat to record the video voicemail: the given thread, else the contact's glide
     * user, else the contact's phone number.
     *
     * @param source       the chat's INTENT_SOURCE
     * @param finishCaller close the calling screen once the chat is open
     * @param threadId     a thread to open instead, or null
     * @param origin       where it was started from, logged with the video voicemail buttons event
     */
    public void startVideoVoicemail(Activity activity, VideoVoicemailContact contact, int source, boolean finishCaller,
                                    String threadId, int origin) {
        // The popup flag is cleared first, whichever route follows and even when no chat can be
        // opened.
        popupShowing = false;
        // The buttons event is logged with origin as its data before any routing, so it is
        // recorded even when no chat opens.
        GlideLogger.getInstance().logClientEventWithData(
                GlideLoggerConsts.client_events.CLIENT_EVENTS_198102_VIDEO_VOICEMAIL__VIDEO_VOICEMAIL_BUTTONS_ANDROID_ONLY.getCode(), origin, null);
        // An explicit thread wins over the contact; the contact is not read at all on this path.
        if (!TextUtils.isEmpty(threadId)) {
            Intent intent = new Intent(activity, BroadcastActivity.class);
            intent.putExtra("activity_mode", 71);
            intent.putExtra("INTENT_SOURCE", source);
            intent.putExtra("selected_thread_id", threadId);
            activity.startActivity(intent);
            // The caller is finished only after startActivity has been called for the chat.
            if (finishCaller) {
                activity.finish();
            }
            return;
        }
        // A glide id with no stored user falls through to the phone number, just as an empty glide
        // id does.
        GlideUser user = TextUtils.isEmpty(contact.getGlideId()) ? null : Diablo1DatabaseHelper.getInstance().getUser(contact.getGlideId());
        if (user != null) {
            BroadcastActivity.openChatWithUser(activity, user, source);
            if (finishCaller) {
                activity.finish();
            }
        } else if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
            // On this route finishCaller is passed on to openChatWithContact instead of being
            // applied in this method.
            BroadcastActivity.openChatWithContact(activity, contact.getPhoneNumber(), source, finishCaller);
        } else {
            // Neither a user nor a phone is available, so only a warning is logged and, if asked,
            // the caller is closed without opening a chat.
            Utils.log("VideoVoicemailManager", "startVideoVoicemail() the contact has no user and no phone", Log.WARN);
            if (finishCaller) {
                activity.finish();
            }
        }
    }
}
