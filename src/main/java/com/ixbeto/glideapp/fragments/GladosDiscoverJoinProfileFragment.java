/*
 * Runs a profile form for joining discovery. The user picks a gender, a birthday from a date
 * picker and, optionally, a new picture, then confirms with the toolbar menu on phones or a done
 * image on tablets. doJoinDiscover first requires coarse location permission and a connection. It
 * then maps the radio choice to a code and checks it with
 * GladosDiscoverMainFragment.validateJoinProfile. On success it sends the profile to the server,
 * tells the listener to continue, and closes. The birthday Calendar loaded in onCreate is shared
 * by the picker, the prefill, validation and the upload. Profile sending waits while an S3Uploader
 * picture upload is in progress.
 */
package com.ixbeto.glideapp.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.DiscoverFlowInterface;
import com.ixbeto.glideapp.Utils.GlideImageListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.S3Uploader;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.auth.EditProfileActivity;
import com.ixbeto.glideapp.auth.GetPictureActivity;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideRequestMetaData;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.ixbeto.glideapp.ui.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class GladosDiscoverJoinProfileFragment extends DialogFragment implements View.OnClickListener {

    private S3Uploader s3Uploader;
    private EditText birthdayEditText;
    private ImageView profileImageView;
    private DiscoverFlowInterface listener;
    private GlideUser appUser;
    private boolean isTablet;
    private Calendar birthday = null;
    private RadioGroup genderRadioGroup = null;


    /**
     * Entry point for both confirm controls and for the permission callback, so it may run again
     * after permission is granted.
     */
    private void doJoinDiscover() {
        boolean hasCoarsePermission = Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Without permission, it asks with code 3005 and returns; onRequestPermissionsResult calls
        // this method again when permission is granted.
        if (!hasCoarsePermission) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 3005);
            return;
        }

        if (Utils.isOffline()) {
            Utils.showSnackbar();
            return;
        }

        StringBuilder log = new StringBuilder("Start doJoinDiscover()");
        // 0 = male, 1 = female, 2 = none selected
        int gender = 2;
        // Any exception thrown below is caught and reported together with the log of the steps
        // reached, so a crash here never leaves the method.
        try {
            switch (genderRadioGroup.getCheckedRadioButtonId()) {
                case R.id.discover_join_gender_female:
                    gender = 1;
                    break;
                case R.id.discover_join_gender_male:
                    gender = 0;
                    break;
                default:
                    break;
            }

            // -2 marks the gender group and stops. -3 marks the gender group and falls through to
            // the birthday messages, as does -1. Any other result counts as success.
            int result = GladosDiscoverMainFragment.validateJoinProfile(birthday, gender);
            if (result != -3) {
                if (result == -2) {
                    genderRadioGroup.setBackgroundResource(R.drawable.error_border);
                    return;
                }
                if (result != -1) {
                    log.append(" - updateUserProfileOnServer");
                    // The value passed as isMale is true only for code 0.
                    updateUserProfileOnServer(gender == 0);
                    log.append(", mlistener.continueFlow");
                    // continueFlow runs right away, even when updateUserProfileOnServer has
                    // deferred sending because an upload is still in progress.
                    listener.continueFlow(true, birthday);
                    // The tablet form is shown through show, so it is dismissed; on phones it sits
                    // on the back stack and is popped.
                    if (isTablet) {
                        log.append(", isTablet == true, calling to dismiss");
                        dismiss();
                        return;
                    }
                    log.append(", isTablet == false, calling to popBackStack()");
                    getActivity().getSupportFragmentManager().popBackStack();
                    return;
                }
            } else {
                genderRadioGroup.setBackgroundResource(R.drawable.error_border);
            }

            // Reached for results -3 and -1. If a birthday was entered, a minimum-age dialog
            // opens; if the field is empty, a birthday_required error is shown on it instead.
            log.append(" - user_minimum_age_messages");
            if (!birthdayEditText.getText().toString().isEmpty()) {
                birthdayEditText.setError(null);
                GlideDialogBuilder dialogBuilder = new GlideDialogBuilder(getActivity());
                dialogBuilder.setTitle(R.string.user_minimum_age_title);
                dialogBuilder.setMessage(R.string.user_minimum_age_message);
                dialogBuilder.setPositiveButton(R.string.ok, null);
                dialogBuilder.create().show();
            } else {
                birthdayEditText.setError(getResources().getString(R.string.birthday_required));
                birthdayEditText.requestFocus();
            }
        } catch (Exception e) {
            log.append(" - StackTrace: " + Log.getStackTraceString(e));
            AppInfo.reportDevInfoWithLogs(GlideApplication.applicationContext,
                    "GladosDiscoverJoinProfileFragment: crash during doJoinDiscover() - ANDROID-6383", true, null,
                    log.toString());
        }
    }


    public void setListener(DiscoverFlowInterface listener) {
        this.listener = listener;
    }


    /**
     * While a picture upload is in progress, this re-posts itself on the main looper every 100 ms
     * with no retry limit. That way picUrl is read only after the upload callback has stored the
     * new URL.
     */
    public void updateUserProfileOnServer(final boolean isMale) {
        if (S3Uploader.isUploadInProgress()) {
            // Wait for the picture upload to finish before sending the profile
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUserProfileOnServer(isMale);
                }
            }, 100L);
        } else {
            // The user gets gender 0 for male and 1 otherwise, and the request carries "male" or
            // "female" to match.
            appUser.setGender(!isMale ? (short) 1 : (short) 0);

            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("gender", appUser.getGender().shortValue() == 0 ? "male" : "female");
            params.put("picUrl", appUser.getPicUrl());
            params.put("firstName", appUser.getDisplayFirstName(GlideApplication.applicationContext));
            params.put("lastName", appUser.getNameLast());

            if (birthday != null) {
                // The birth date is sent as yyyy-MM-dd, using the UTC time zone and the US locale
                // for formatting.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                params.put("userBirthdate", format.format(new Date(birthday.getTimeInMillis())));
            }

            if (params.size() > 0) {
                EditProfileActivity.updateProfileOnServer(new JSONObject(params), false);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10012 is the request code that onClick uses for GetPictureActivity. When the upload
        // completes, its URL is stored on the app user, and updateUserProfileOnServer later reads
        // it as picUrl.
        if (requestCode == 10012 && data != null) {
            Bitmap bitmap = (Bitmap) data.getParcelableExtra("image_bitmap");
            if (bitmap != null) {
                profileImageView.setImageBitmap(bitmap);
                profileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            s3Uploader.uploadImage(bitmap, new S3Uploader.onUploadComplete() {
                @Override
                public void onComplete(String url) {
                    GlideApplication.getAppUser().setPicUrl(url);
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.discover_join_profile_image) {
            // A second picture can't be picked while an upload is running; a snackbar shows for
            // 3500 ms instead.
            if (S3Uploader.isUploadInProgress()) {
                Snackbar.makeFromRes(getActivity(), R.string.upload_in_progress, 3500L).show();
                return;
            }
            startActivityForResult(new Intent(getActivity(), GetPictureActivity.class), 10012);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        s3Uploader = new S3Uploader();
        // This Calendar is mutated in place by the date picker and read by the prefill, validation
        // and the profile update.
        birthday = SharedPrefsManager.getInstance().getBirthday();
        isTablet = GlideApplication.isTablet();

        Utils.fixLayoutDirection(getActivity().getWindow().getDecorView());
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        isTablet = GlideApplication.isTablet();
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (isTablet) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // appUser is captured here, before onViewCreated, because the avatar load and the profile
        // update read it.
        appUser = GlideApplication.getAppUser();

        return inflater.inflate(R.layout.fragment_glados_discover_join_profile, container, false);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A granted permission retries the whole join, which then passes the permission check.
        if (requestCode == 3005 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doJoinDiscover();
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both confirm controls call doJoinDiscover; which one is wired depends on isTablet.
        if (isTablet) {
            ((ImageView) view.findViewById(R.id.discover_join_done)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doJoinDiscover();
                }
            });
        } else {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.discover_join_toolbar);
            toolbar.inflateMenu(R.menu.menu_discover_join);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    doJoinDiscover();
                    return true;
                }
            });
        }

        genderRadioGroup = (RadioGroup) view.findViewById(R.id.discover_join_gender_group);
        // The group is cleared first, then the posted task checks the button from the app user's
        // gender: 0 checks male, 1 checks female, and any other value leaves it empty.
        genderRadioGroup.clearCheck();
        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clear the error highlight once a gender is chosen
                group.setBackgroundResource(0);
            }
        });
        genderRadioGroup.post(new Runnable() {
            @Override
            public void run() {
                short userGender = GlideApplication.getAppUser().getGender();
                if (userGender != 0) {
                    if (userGender == 1) {
                        genderRadioGroup.check(R.id.discover_join_gender_female);
                    }
                } else {
                    genderRadioGroup.check(R.id.discover_join_gender_male);
                }
            }
        });

        profileImageView = (ImageView) view.findViewById(R.id.discover_join_profile_image);
        profileImageView.setOnClickListener(this);

        // The avatar is loaded only when a URL exists, sized to the view's current width and
        // height.
        String avatarUrl = appUser.getPicUrlForDisplay();
        if (avatarUrl != null) {
            GlideVolleyServer.getInstance().getImageLoader()
                    .get(avatarUrl,
                    new GlideImageListener(new GlideRequestMetaData(SharedVariables.getRequestSource(getActivity()), avatarUrl),
                    new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    profileImageView.setImageBitmap(response.getBitmap());
                    profileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.log("GladosDiscoverJoinProfileFragment", Log.getStackTraceString(error), 4);
                }
            }), profileImageView.getWidth(), profileImageView.getHeight());
        }

        birthdayEditText = (EditText) view.findViewById(R.id.discover_join_birthday);
        // The field is prefilled only when the stored birthday gives an age of at least 13;
        // otherwise it stays empty.
        if (Utils.getAge(birthday.get(Calendar.DAY_OF_MONTH), birthday.get(Calendar.MONTH), birthday.get(Calendar.YEAR)) >= 13) {
            birthdayEditText.setText(Utils.formatDate(getActivity(), birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH)));
        }

        // Opens the date picker on ACTION_UP, starting at the stored birthday. Returning true
        // consumes every touch, so the EditText's own touch handling never runs.
        birthdayEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int year  = birthday.get(Calendar.YEAR);
                    int month = birthday.get(Calendar.MONTH);
                    int day   = birthday.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
                            // Ignore callbacks from a picker that is no longer on screen
                            if (!picker.isShown()) {
                                return;
                            }

                            // Writing into the shared Calendar makes validation and the profile
                            // update use the picked date.
                            birthday.set(selectedYear, selectedMonth, selectedDay);
                            birthdayEditText.setText(Utils.formatDate(getActivity(),
                                    birthday.get(Calendar.YEAR),
                                    birthday.get(Calendar.MONTH),
                                    birthday.get(Calendar.DAY_OF_MONTH)));
                            // Clears any birthday_required error left by an earlier failed join.
                            birthdayEditText.setError(null);
                        }
                    }, year, month, day);
                    dialog.setTitle(R.string.select_birthday);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                return true;
            }
        });

        // Consume clicks so they don't reach the views underneath
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
    }


    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // show is the tablet path, so isTablet is forced true and a successful join closes with
        // dismiss instead of popping the back stack.
        isTablet = true;
        super.show(fragmentManager, tag);
    }
}
