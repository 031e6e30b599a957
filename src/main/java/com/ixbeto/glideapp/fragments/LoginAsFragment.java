/*
 * Shows a "log in as" screen for an existing profile and lets the user continue with it or start a
 * new account. setUserData parses the profile JSON from extras, fills the name, downloads the
 * avatar through Volley's ImageLoader, and builds a subtitle whose clickable span opens
 * StartAccountFragment as a child fragment. setUserData uses views found in onViewCreated, so it
 * has to be called after the view is created. handleBack and hideStartAccountFragment close that
 * child, and the continue button passes the parsed profile to RegistrationActivity.
 */
package com.ixbeto.glideapp.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.auth.RegistrationActivity;
import com.ixbeto.glideapp.interfaces.LoginSequence;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsFragment extends Fragment {

    View contentView;
    ImageView avatarView;
    TextView subtitleView;
    TextView nameView;

    /**
     * These four fields are filled by setUserData and read by the click handlers and
     * downloadImage.
     */
    private String imageUrl;
    private Fragment startAccountFragment;
    private String phoneNumber;
    private JSONObject profileJson;

    /**
     * A null or empty imageUrl falls back to the default avatar address, and the field is
     * overwritten with it; the request is capped at the avatar view's current size.
     */
    private void downloadImage() {
        if (TextUtils.isEmpty(imageUrl)) {
            Utils.log("LoginAsActivity", "downloadImage: user has no imageUrl", Log.DEBUG);
            imageUrl = "http://download.avatars.example/DefaultAvatar.jpg";
        }

        GlideVolleyServer.getInstance().getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.log("LoginAsActivity", "image fetch error " + error.getMessage(), Log.WARN);
                // Any fetch failure falls back to the bundled default icon.
                avatarView.setImageResource(R.drawable.ic_default_icon);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // Volley calls onResponse at once with a null bitmap when the image isn't cached,
                // then again when it arrives, so the null case is skipped.
                if (bitmap == null) {
                    return;
                }
                avatarView.setImageBitmap(bitmap);
            }
        }, avatarView.getWidth(), avatarView.getHeight());
    }

    /**
     * Back from this step: closes the start-account view when it is open, otherwise returns to
     * phone number entry.
     */
    public void handleBack() {
        // A visible child is closed by popping the child back stack; otherwise the host activity,
        // which must implement LoginSequence, moves to its next step.
        if (startAccountFragment != null && startAccountFragment.isVisible()) {
            getChildFragmentManager().popBackStack();
        } else {
            ((LoginSequence) getActivity()).showNextStep();
        }
    }

    public void hideStartAccountFragment() {
        Fragment fragment = startAccountFragment;
        // Does nothing when no child was created or it isn't visible; the removal is not added to
        // a back stack.
        if (fragment == null || !fragment.isVisible()) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(startAccountFragment);
        transaction.commit();
    }

    /**
     * "profile" must hold a JSON string; "phone" is optional and defaults to "", while "name"
     * (with "first" and "last") and "picUrl" are required. A JSONException is logged, and every
     * step after the failing read is skipped; for example, a missing "picUrl" leaves the avatar
     * not downloaded and the name unset.
     */
    public void setUserData(Bundle extras) {
        String jsonString = extras.getString("profile");

        try {
            profileJson = new JSONObject(jsonString);

            phoneNumber = profileJson.optString("phone", "");

            JSONObject name = profileJson.getJSONObject("name");
            imageUrl = profileJson.getString("picUrl");

            downloadImage();

            nameView.setText(name.getString("first") + " " +
                    name.getString("last"));

            // This local shadows the field and holds resource text, not the number; the click
            // handler reads the field explicitly.
            String phoneNumber = getString(R.string.phone_numner_not_you);
            String buttonText = getString(R.string.go_to_registration_from_facebook);
            SpannableStringBuilder builder = new SpannableStringBuilder();

            builder.append(String.format("%s ", phoneNumber));
            // Marks where the clickable text begins; if the prefix plus its trailing space is 12
            // characters long, the span covers 12 to the end.
            int start = builder.length();
            builder.append(buttonText);

            // With links disabled the subtitle is plain text, with no span and no movement method.
            if (GlideApplication.linksDisabled) {
                subtitleView.setText(builder);
            } else {
                builder.setSpan(new ClickableSpan() {

                    @Override
                    public void onClick(View v) {
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                        // Any earlier child is removed in the same transaction, so only one
                        // StartAccountFragment is ever added at a time.
                        if (startAccountFragment != null && startAccountFragment.isAdded()) {
                            transaction.remove(startAccountFragment);
                        }

                        String number = LoginAsFragment.this.phoneNumber;
                        String name = nameView.getText().toString();
                        StartAccountFragment instance = new StartAccountFragment();

                        Bundle b = new Bundle();
                        b.putString("NUMBER", number);
                        b.putString("NAME", name);

                        instance.setArguments(b);

                        startAccountFragment = instance;
                        transaction.add(me.zhanghai.android.materialprogressbar.R.id.content, startAccountFragment);

                        // Adding to the child back stack lets handleBack close the child with
                        // popBackStack.
                        transaction.addToBackStack("LoginAsActivity");
                        transaction.commit();

                        // Clears the subtitle's selected state after the click.
                        v.setSelected(false);

                        ArrayMap<String, Object> params = new ArrayMap<>(1);
                        params.put("phoneNumber",
                                LoginAsFragment.this.phoneNumber);

                        GlideLogger.getInstance().
                            logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_182020_LOGIN_AS_NOT_THIS_USER, -1, params);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Draws the link in the app's purple without the default underline.
                        ds.setColor(getResources().getColor(R.color.glide_purple));
                        ds.setUnderlineText(false);
                    }
                }, start, builder.length(), 0);
                subtitleView.setText(builder);
                // Without LinkMovementMethod the ClickableSpan would never receive clicks.
                subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (JSONException ex) {
            Utils.log("LoginAsActivity","setUserData: " + Log.getStackTraceString(ex),Log.WARN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_as, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        int color = getResources().getColor(R.color.background_white_dots);
        Utils.setStatusBarColor(getActivity().getWindow(), color);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentView = view.findViewById(R.id.login_as_continue);
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The host must be a RegistrationActivity; the continue click hands over
                // profileJson with false as the flag.
                RegistrationActivity activity = (RegistrationActivity) getActivity();
                activity.handleProfileResult(false, profileJson);

                ArrayMap<String, Object> params = new ArrayMap<>(1);
                params.put("phoneNumber",
                        phoneNumber);

                GlideLogger.getInstance()
                    .logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_182010_LOGIN_AS_CONTINUE, -1, params);
            }
        });

        // Views are looked up here, so setUserData fails if it runs before onViewCreated.
        avatarView = view.findViewById(R.id.login_as_image);
        subtitleView = view.findViewById(R.id.text_subtitle);
        nameView = view.findViewById(R.id.login_as_name);
    }
}
