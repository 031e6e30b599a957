/*
 * Gathers first and last name, gender and a picture into a JSON profile. onCreate fills the form
 * from a profile in the intent or from the signed-in user. Picking a picture starts an upload
 * whose url lands in picUrl, and save refuses to run while any upload is in progress. In edit mode
 * the profile is written to shared preferences and held until continueAfterSave returns it;
 * otherwise the static updateProfile applies it locally and on the server, and it needs no
 * instance to do so.
 */
package com.ixbeto.glideapp.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.FacebookActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.S3Uploader;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.dialogs.DialogAddressbookServerLegal;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.Snackbar;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile editor: name, gender and picture. During registration ("edit_mode") it returns the
 * profile to create as "profile_info"; opened from the settings it saves the changes.
 */
public class EditProfileActivity extends FacebookActivity implements View.OnClickListener {

    private static final String TAG = "EditProfileActivity";

    /** The read permissions asked for when the user connects Facebook. */
    public static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");

    /**
     * Request code for GetPictureActivity, matched in onActivityResult; results with other codes
     * go to FacebookActivity's handling.
     */
    private static final int REQUEST_PICTURE = 10012;

    /**
     * Read from "edit_mode"; it chooses between returning the profile and saving it.
     */
    private boolean editMode;
    /**
     * Copied into the stored registration profile, as "create" when absent.
     */
    private String loginAction;
    /**
     * A birthday passed in from a Google account, sent as "birthdate" when present.
     */
    private String birthday;
    /**
     * The picture url: it comes from the intent profile or the user, then from finished uploads,
     * and is kept across recreation.
     */
    private String picUrl;

    private ImageView avatarView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private RadioButton maleButton;
    private RadioButton femaleButton;
    private TextView errorView;
    private S3Uploader uploader;
    /**
     * The profile awaiting the consent step; null until save runs in edit mode.
     */
    private JSONObject pendingProfile;

    /**
     * Applies the changes to the signed-in user, stores the user and sends the changes to the
     * server.
     *
     * @param changes    profile fields: firstName, lastName, gender ("male"/"female"), picUrl, pin
     * @param notifyUser tell the user whether the server took them
     */
    public static void updateProfile(JSONObject changes, boolean notifyUser) {
        GlideUser user = GlideApplication.getAppUser();
        // Without a signed-in user nothing is stored locally, but the server is still sent the
        // changes.
        if (user != null) {
            try {
                // Works on a copy, so the changes sent to the server stay as given while the local
                // copy gets the merged name.
                JSONObject local = new JSONObject(changes.toString());
                if (changes.has("firstName") || changes.has("lastName")) {
                    JSONObject name = new JSONObject();
                    // A change to only one part keeps the other part from the user. For example,
                    // {"firstName":"A"} for a user named B C gives the name
                    // {"first":"A","last":"C"}, stored as a string under "name".
                    name.put("first", changes.optString("firstName", user.getNameFirst()));
                    name.put("last", changes.optString("lastName", user.getNameLast()));
                    local.put("name", name.toString());
                }
                // The user is updated and written to the database before the server hears of it,
                // so the app shows the change at once.
                user.updateFromJson(local);
                Diablo1DatabaseHelper.getInstance().updateUser(user, false);
            } catch (JSONException e) {
                Utils.log(TAG, Log.getStackTraceString(e), 4);
            }
        }
        // The server call happens in every case, including when the local JSON step failed.
        updateProfileOnServer(changes, notifyUser);
    }

    /**
     * Sends profile changes to the server.
     */
    public static void updateProfileOnServer(final JSONObject changes, final boolean notifyUser) {
        // The listeners hold no activity, so they still work after the screen has finished; the
        // snackbars get null in place of one.
        GlideListener listener = new GlideListener() {
            @Override
            public void onGlideResponse(JSONObject response) {
                Utils.log(TAG, "profile updated on the server", 1);
                if (notifyUser) {
                    Snackbar.make(null, R.string.edit_profile_saved, 3500L).show();
                }
            }
        };
        GlideErrorListener errorListener = new GlideErrorListener() {
            @Override
            public void onGlideErrorResponse(VolleyError error) {
                Utils.log(TAG, "profile update failed: " + error, 4);
                // When handleNetworkError returns true, the failure snackbar is skipped.
                if (notifyUser && !GlideVolleyServer.getInstance().handleNetworkError(error)) {
                    Snackbar.make(null, R.string.edit_profile_save_failed, 3500L).show();
                }
            }
        };
        GlideVolleyServer.getInstance().updateProfile(changes, listener, errorListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.edit_profile_title);

        avatarView = (ImageView) findViewById(R.id.edit_profile_image);
        firstNameInput = (EditText) findViewById(R.id.edit_profile_first_name);
        lastNameInput = (EditText) findViewById(R.id.edit_profile_last_name);
        maleButton = (RadioButton) findViewById(R.id.edit_profile_gender_male);
        femaleButton = (RadioButton) findViewById(R.id.edit_profile_gender_female);
        errorView = (TextView) findViewById(R.id.edit_profile_error);
        avatarView.setOnClickListener(this);
        findViewById(R.id.edit_profile_save).setOnClickListener(this);
        findViewById(R.id.edit_profile_facebook).setOnClickListener(this);

        uploader = new S3Uploader();

        Intent intent = getIntent();
        editMode = intent.getBooleanExtra("edit_mode", false);
        loginAction = intent.getStringExtra("login_action");
        birthday = intent.getStringExtra("birthday_from_google_account");

        // The first creation fills the form; on recreation only picUrl is read back, since it
        // lives in no view.
        if (savedInstanceState == null) {
            fillProfile(intent);
        } else {
            picUrl = savedInstanceState.getString("picUrl");
        }
    }

    /**
     * Fills the form from the profile handed in (registration), else from the signed-in user.
     */
    private void fillProfile(Intent intent) {
        // The Google account's gender is the starting value, and a "gender" in the profile JSON
        // overrides it.
        String gender = intent.getStringExtra("gender_from_google_account");
        String json = intent.getStringExtra("glide_user_json");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject profile = new JSONObject(json);
                JSONObject name = profile.optJSONObject("name");
                // Accepts either a nested "name" object or the flat firstName and lastName fields.
                firstNameInput.setText(name != null ? name.optString("first") : profile.optString("firstName"));
                lastNameInput.setText(name != null ? name.optString("last") : profile.optString("lastName"));
                if (profile.has("gender")) {
                    gender = profile.optString("gender");
                }
                // A missing picUrl leaves null rather than an empty string.
                picUrl = profile.optString("picUrl", null);
            } catch (JSONException e) {
                Utils.log(TAG, Log.getStackTraceString(e), 4);
            }
        } else if (!editMode) {
            GlideUser user = GlideApplication.getAppUser();
            if (user != null) {
                firstNameInput.setText(user.getNameFirst());
                lastNameInput.setText(user.getNameLast());
                Short userGender = user.getGender();
                // A gender that is neither constant, or none at all, keeps the incoming gender
                // string.
                if (userGender != null && userGender == GlideUser.GENDER_MALE) {
                    gender = "male";
                } else if (userGender != null && userGender == GlideUser.GENDER_FEMALE) {
                    gender = "female";
                }
                picUrl = user.getPicUrl();
            }
        }
        // Any gender other than "male" or "female" leaves both buttons unchecked.
        maleButton.setChecked("male".equals(gender));
        femaleButton.setChecked("female".equals(gender));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picUrl", picUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_profile_image) {
            // A new picture is refused while an upload runs, so only one upload at a time writes
            // picUrl.
            if (S3Uploader.isUploadInProgress()) {
                Snackbar.make(this, R.string.upload_in_progress, 3500L).show();
                return;
            }
            startActivityForResult(new Intent(this, GetPictureActivity.class), REQUEST_PICTURE);
        } else if (id == R.id.edit_profile_save) {
            save();
        } else if (id == R.id.edit_profile_facebook) {
            // registration's social connect (FacebookActivity: login, token to the server, friends)
            startFacebookLogin(2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a picture result that carries data is handled here.
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
            Bitmap bitmap = (Bitmap) data.getParcelableExtra("image_bitmap");
            if (bitmap != null) {
                // The preview shows at once, but picUrl changes only when the upload completes,
                // and save refuses to run until then.
                avatarView.setImageBitmap(bitmap);
                uploader.uploadImage(bitmap, new S3Uploader.onUploadComplete() {
                    @Override
                    public void onComplete(String url) {
                        picUrl = url;
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void save() {
        String first = firstNameInput.getText().toString().trim();
        String last = lastNameInput.getText().toString().trim();
        // The first name is required; an empty last name is allowed and sent as "".
        if (TextUtils.isEmpty(first)) {
            errorView.setText(R.string.edit_profile_name_missing);
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        if (S3Uploader.isUploadInProgress()) {
            Snackbar.make(this, R.string.upload_in_progress, 3500L).show();
            return;
        }
        errorView.setVisibility(View.GONE);

        // Holds both the flat fields and a nested name object. With no gender checked the key is
        // left out, as are picUrl and birthdate when they are empty.
        JSONObject profile = new JSONObject();
        try {
            profile.put("firstName", first);
            profile.put("lastName", last);
            JSONObject name = new JSONObject();
            name.put("first", first);
            name.put("last", last);
            profile.put("name", name);
            if (maleButton.isChecked()) {
                profile.put("gender", "male");
            } else if (femaleButton.isChecked()) {
                profile.put("gender", "female");
            }
            if (!TextUtils.isEmpty(picUrl)) {
                profile.put("picUrl", picUrl);
            }
            if (!TextUtils.isEmpty(birthday)) {
                profile.put("birthdate", birthday);
            }
        } catch (JSONException e) {
            Utils.log(TAG, Log.getStackTraceString(e), 4);
            return;
        }

        if (editMode) {
            // kept until the account exists, so registration can come back to it
            try {
                // A copy, so that login_action goes only into the stored version and not into the
                // profile returned.
                JSONObject saved = new JSONObject(profile.toString());
                saved.put("login_action", TextUtils.isEmpty(loginAction) ? "create" : loginAction);
                SharedPrefsManager.getInstance().setEditProfileData(saved.toString());
            } catch (JSONException e) {
                Utils.log(TAG, Log.getStackTraceString(e), 4);
            }
            // a new account first asks the user's consent to match the address book on the server
            pendingProfile = profile;
            // The screen stays open here; continueAfterSave is what ends it.
            new DialogAddressbookServerLegal().showLegalDialogs(this);
        } else {
            // Outside edit mode the profile is applied and reported with a snackbar, and the
            // screen closes with RESULT_OK before the server answers.
            updateProfile(profile, true);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The user agreed to the address book terms: the profile goes back to registration.
     */
    public void continueAfterSave() {
        // Called before save has staged a profile, it does nothing.
        if (pendingProfile == null) {
            return;
        }
        Intent result = new Intent();
        // The profile travels as a JSON string under "profile_info".
        result.putExtra("profile_info", pendingProfile.toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
