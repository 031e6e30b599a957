/*
 * Runs a filter screen for a discovery list with three filters: sort order (default or nearby),
 * gender (all, male, female) and an age range. Each filter is saved as an int in
 * SharedPrefsManager, and the main fragment is told through onFilterChanged. onResume reads the
 * saved values into the sortBy and gender fields as button view IDs, rebuilds the age RangeSeekBar
 * with bounds based on the user's age, and attaches the click listeners. The listeners write the
 * prefs and set the changed flag. On back navigation, changed makes the main fragment reset and
 * refresh its list. setMainFragment must be called before any listener fires, because each one
 * dereferences mainFragment.
 */
package com.ixbeto.glideapp.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.GlideLocationManager;
import com.ixbeto.glideapp.managers.GlobalAdsManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.ui.RangeSeekBar;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiscoverFilterFragment extends DialogFragment {

    /**
     * Each button's tag holds its row number (0 sort, 1 gender) as text; a tag that is not numeric
     * throws NumberFormatException here. sortBy and gender hold view IDs, so clicking the button
     * that is already selected changes nothing.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = Integer.parseInt(v.getTag().toString());

            switch(tag) {
                case 0: //Sort row
                    if (sortBy != v.getId()) {
                        // Choosing nearby without coarse location permission unchecks the button
                        // and asks for permission with code 3005. onRequestPermissionsResult
                        // clicks the button again once permission is granted.
                        if (v.getId() == R.id.sort_nearby && !Utils.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            ((CompoundButton) v).setChecked(false);
                            requestPermissions(new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, 3005);
                            return;
                        }

                        saveSortBy(DiscoverFilterFragment.this, v);
                        sortBy = v.getId();
                        changed = true;
                    }
                    break;
                case 1: //Gender row
                    if (gender != v.getId()) {
                        saveGender(DiscoverFilterFragment.this, v);
                        gender = v.getId();
                        changed = true;
                    }
                    break;
            }

            // changed is cleared only in onCreate. After the first change, every later click, even
            // on the selected button, checks it again and calls onFilterChanged.
            if (changed) {
                setButtonChecked(v, true);

                mainFragment.onFilterChanged();
                // setButtonChecked only sets the clicked button, so these calls uncheck the other
                // buttons in each row.
                updateSortButtons();
                updateGenderButtons();
            }
        }
    };

    private SharedPrefsManager prefsManager;
    private GladosDiscoverMainFragment mainFragment;

    private boolean isTablet = false;
    private boolean changed;

    /**
     * Hold the view ID of the selected button, not the stored int code. They stay 0 until onResume
     * maps the prefs to IDs.
     */
    private int sortBy = 0;
    private int gender = 0;

    private CompoundButton sortDefaultButton;
    private CompoundButton sortNearbyButton;
    private View          locationHintView;

    private CompoundButton genderAllButton;
    private CompoundButton genderMaleButton;
    private CompoundButton genderFemaleButton;

    private TextView minAgeText = null;
    private TextView maxAgeText = null;
    private AtomicBoolean filterActive = new AtomicBoolean(false);
    private RangeSeekBar<Integer> ageSeekBar = null;

    private ViewGroup     adsContainer;

    /**
     * While the thumb is dragged (ACTION_MOVE), only the labels update. On release (ACTION_UP),
     * both bounds are saved and the main fragment is notified, so one drag saves once. Other
     * actions are ignored.
     */
    private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> ageRangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                updateAgeText(minValue, maxValue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                prefsManager.setIntPreference("DiscoverFilterFragment_MIN_AGE_KEY", minValue);
                prefsManager.setIntPreference("DiscoverFilterFragment_MAX_AGE_KEY", maxValue);
                changed = true;
                mainFragment.onFilterChanged();
            }
        }
    };


    public enum DialogMode {
        fragment,
        dialog
    }
    /**
     * Decides how back navigation closes the screen. show switches it to dialog, and any other way
     * of attaching keeps fragment mode.
     */
    private DialogMode displayMode = DialogMode.fragment;


    /**
     * Posts to the view's queue, so the state applies after the current click handling finishes;
     * posted calls run in order. The checked state is also stored in the is_checked_tag view tag.
     */
    private void setButtonChecked(final View v, final boolean checked) {
        v.post(new Runnable() {
            @Override
            public void run() {
                v.setTag(R.id.is_checked_tag, checked);
                ((CompoundButton)v).setChecked(checked);
            }
        });
    }


    private void updateAgeText(int minValue, int maxValue) {
        // 40 is the top of the adult range, so it reads as open-ended. For example, (18, 40) shows
        // "18" and "40+", and (13, 17) shows "13" and "17".
        String maxString = maxValue == 40 ? maxValue + "+" : String.valueOf(maxValue);
        minAgeText.setText(String.valueOf(minValue));
        maxAgeText.setText(maxString);
    }


    /**
     * If sortBy matches neither button, for example 0 before onResume runs, no button state
     * changes.
     */
    private void updateSortButtons() {
        if (sortBy == sortDefaultButton.getId()) {
            setButtonChecked(sortDefaultButton, true);
            setButtonChecked(sortNearbyButton, false);
        }
        else if (sortBy == sortNearbyButton.getId()) {
            setButtonChecked(sortDefaultButton, false);
            setButtonChecked(sortNearbyButton, true);
        }
    }


    private void updateGenderButtons() {
        if (gender == genderAllButton.getId()) {
            setButtonChecked(genderAllButton, true);
            setButtonChecked(genderFemaleButton, false);
            setButtonChecked(genderMaleButton, false);
        }
        else if (gender == genderFemaleButton.getId()) {
            setButtonChecked(genderAllButton, false);
            setButtonChecked(genderFemaleButton, true);
            setButtonChecked(genderMaleButton, false);
        }
        else if (gender == genderMaleButton.getId()) {
            setButtonChecked(genderAllButton, false);
            setButtonChecked(genderFemaleButton, false);
            setButtonChecked(genderMaleButton, true);
        }
    }


    public void setMainFragment(GladosDiscoverMainFragment fragment) {
        mainFragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        changed = false;

        isTablet = GlideApplication.isTablet();

        // Phones get a full-screen style with no frame; tablets keep the default dialog style.
        if (!isTablet) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }

        // The status bar color changes while this screen exists, and onDestroy restores
        // glide_purple.
        Window window = getActivity().getWindow();
        Utils.setStatusBarColor(window, getResources().getColor(R.color.glide_purple_profile));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        isTablet = GlideApplication.isTablet();


        // requestFeature must be called before the dialog's content is set, which is why it
        // happens here and not in onCreateView.
        if (isTablet) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discover_filter, container, false);


        if (!isTablet) {
            /* Do all your work to make it full screen here */
            v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        Utils.fixLayoutDirection(v);

        prefsManager = SharedPrefsManager.getInstance();

        Drawable leftDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_back_arrow, null);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(leftDrawable);
        toolbar.setTitle(R.string.discover_filter_title);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list is reset and reloaded only when a filter actually changed while the
                // screen was open.
                if (changed) {
                    mainFragment.onFilterChanged();
                    mainFragment.resetList();
                    mainFragment.refreshList();
                }

                if (displayMode == DialogMode.dialog) {
                    dismiss();
                } else {
                    // In fragment mode, the back stack is popped when it has entries; otherwise
                    // the activity's own back handling runs.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            }
        });


        sortDefaultButton = (CompoundButton) v.findViewById(R.id.sort_default);
        sortNearbyButton  = (CompoundButton) v.findViewById(R.id.sort_nearby);
        genderAllButton = (CompoundButton) v.findViewById(R.id.gender_all);
        genderMaleButton = (CompoundButton) v.findViewById(R.id.gender_male);
        genderFemaleButton = (CompoundButton) v.findViewById(R.id.gender_female);
        minAgeText = (TextView) v.findViewById(R.id.min_age_text);
        maxAgeText = (TextView) v.findViewById(R.id.max_age_text);
        locationHintView = v.findViewById(R.id.location_hint);

        adsContainer = v.findViewById(R.id.ads_container);

        return v;
    }


    @Override
    public void onDestroy() {
        Window window = getActivity().getWindow();
        Utils.setStatusBarColor(window, getResources().getColor(R.color.glide_purple));
        super.onDestroy();
    }


    /**
     * Saves nearby as 1 and anything else as 0. onResume maps 1 back to nearby and any other value
     * to default.
     */
    static void saveSortBy(DiscoverFilterFragment discoverFragment, View button) {
        if (button.getId() == R.id.sort_nearby) {
            discoverFragment.prefsManager.setIntPreference("DiscoverFilterFragment_SORT_BY_KEY", 1);
        } else {
            discoverFragment.prefsManager.setIntPreference("DiscoverFilterFragment_SORT_BY_KEY", 0);
        }
    }


    /**
     * Saves female as 2, male as 1 and anything else as 0, the codes onResume maps back to button
     * IDs.
     */
    static void saveGender(DiscoverFilterFragment discoverFragment, View button) {
        if (button.getId() == R.id.gender_female) {
            discoverFragment.prefsManager.setIntPreference("DiscoverFilterFragment_GENDER_KEY", 2);
        } else if (button.getId() == R.id.gender_male) {
            discoverFragment.prefsManager.setIntPreference("DiscoverFilterFragment_GENDER_KEY", 1);
        } else {
            discoverFragment.prefsManager.setIntPreference("DiscoverFilterFragment_GENDER_KEY", 0);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If permission is granted, performClick runs filterClickListener again, and it now gets
        // past the permission check. If it is denied, nothing happens and nearby stays unchecked.
        if (requestCode == 3005) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sortNearbyButton.performClick();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // With nothing saved, the default of 1 makes nearby the selected sort.
        int sort_by = prefsManager.getIntForKey("DiscoverFilterFragment_SORT_BY_KEY", 1);
        sortBy = (sort_by == 1 ? R.id.sort_nearby : R.id.sort_default);

        int gender_gender = prefsManager.getIntForKey("DiscoverFilterFragment_GENDER_KEY", 0);
        gender = (gender_gender == 1 ? R.id.gender_male : (gender_gender == 2 ? R.id.gender_female : R.id.gender_all));

        View root = getView();
        if (root != null) {
            Calendar birthday = SharedPrefsManager.getInstance().getBirthday();
            int day   = birthday.get(Calendar.DAY_OF_MONTH);
            int month = birthday.get(Calendar.MONTH);
            int year  = birthday.get(Calendar.YEAR);
            int age   = Utils.getAge(day, month, year);
            int lowRange, highRange;

            // An age from 1 to 17 gives the range 13–17, and any other age, including 0 or less,
            // gives 18–40. For example, age 15 gives 13..17 and age 25 gives 18..40.
            if (age > 0 && age < 18) {
                lowRange = 13;
                highRange = 17;
            } else {
                lowRange = 18;
                highRange = 40;
            }

            LinearLayout slidersLayout = (LinearLayout) root.findViewById(R.id.seekbar_placeholder);
            // A new bar is built on every resume, so the old one is removed first to avoid
            // stacking duplicates in the placeholder.
            if (ageSeekBar != null) {
                slidersLayout.removeView(ageSeekBar);
            }

            // Setup the new range seek bar
            ageSeekBar = new RangeSeekBar<Integer>(lowRange, highRange, getActivity());

            ageSeekBar.setOnRangeSeekBarChangeListener(ageRangeListener);

            // The saved range defaults to the bounds chosen above; a saved range outside those
            // bounds is replaced by the full range.
            int currentLow  = prefsManager.getIntForKey("DiscoverFilterFragment_MIN_AGE_KEY", lowRange);
            int currentHigh = prefsManager.getIntForKey("DiscoverFilterFragment_MAX_AGE_KEY", highRange);
            // Example: a saved range of 18..40 with a teen range of 13..17 gives currentHigh 40 >
            // 17, so both bounds reset to 13..17.
            if (currentLow < lowRange || currentHigh > highRange || currentLow > currentHigh) {
                currentLow = lowRange;
                currentHigh = highRange;
            }

            updateAgeText(currentLow, currentHigh);

            ageSeekBar.setSelectedMinValue(currentLow);
            ageSeekBar.setSelectedMaxValue(currentHigh);

            slidersLayout.addView(ageSeekBar);
        }

        SharedPrefsManager prefs = SharedPrefsManager.getInstance();
        boolean joined = prefs.isAppUserJoinedToDiscover();
        filterActive.set(joined);

        boolean hasCoarsePermission = Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasProviders        = GlideLocationManager.getInstance().hasLocationProviders();

        // With permission but no location providers, the nearby option and its hint are hidden and
        // get no listener. Without permission the button stays, so a click can ask for permission.
        if (hasCoarsePermission && !hasProviders) {
           sortNearbyButton.setVisibility(View.GONE);
           locationHintView.setVisibility(View.GONE);
        } else {
            sortNearbyButton.setOnClickListener(filterClickListener);
        }

        sortDefaultButton.setOnClickListener(filterClickListener);
        genderAllButton.setOnClickListener(filterClickListener);
        genderFemaleButton.setOnClickListener(filterClickListener);
        genderMaleButton.setOnClickListener(filterClickListener);

        updateGenderButtons();
        updateSortButtons();

        // An ad is added to the container on every resume; onStop empties the container so ads
        // don't pile up.
        GlobalAdsManager.getInstance(getContext().getApplicationContext()).populateAd(adsContainer);
    }


    @Override
    public void onStop() {
        super.onStop();

        adsContainer.removeAllViews();
    }


    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Sets dialog mode before super.show, so the toolbar's back button calls dismiss instead
        // of popping the back stack.
        displayMode = DialogMode.dialog;
        super.show(fragmentManager, tag);
    }
}
