/*
 * Profile-creation step shown inside `DiscoverActivity` that collects a photo, a gender choice and
 * a birthday. `onCreateView` wires the controls and may show a one-time hint dialog. `onResume`
 * restores gender, birthday and the preview picture from the activity, downloading the picture by
 * URL if no bitmap is ready. Tapping the row runs `validateDate`, which checks age, photo and
 * gender in that order. On success it pushes the data to the activity and switches to tab 1.
 * `onPause` saves the picker date into `birthDate` so the next `onResume` restores it.
 */
package com.ixbeto.glideapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.DiscoverActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.S3Uploader;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.analytics.AnalyticsAppflyer;
import com.ixbeto.glideapp.auth.GetPictureActivity;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.ui.InScrollDatePicker;

import java.util.Calendar;

public class DiscoverJoinFragment extends Fragment {

  ImageView previewImage = null;
  private View birthdayRow = null;
  private View skipButton = null;
  RadioButton option0Button = null;
  RadioGroup optionGroup = null;
  RadioButton option1Button = null;
  InScrollDatePicker datePicker = null;

  private TextView hintText = null;

  ScrollView scrollView;

  /**
   * Loaded from preferences in `onCreateView`, defaulted in `onResume`, and overwritten by a
   * passing validation and by every `onPause`.
   */
  Calendar birthDate = null;

  /**
   * Set only by a successful `setPreviewBitmap`; `validateDate` rejects the form while it is
   * false.
   */
  boolean hasPhoto = false;

  private AlertDialog infoDialog = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_discover_join, container, false);
    option0Button = (RadioButton) view.findViewById(R.id.option0);
    option1Button = (RadioButton) view.findViewById(R.id.option1);
    optionGroup = (RadioGroup) view.findViewById(R.id.rg_masculinity);
    hintText = (TextView) view.findViewById(R.id.hint);

    birthdayRow = view.findViewById(R.id.discover_tab);
    birthdayRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() != null) {

          // Hides the soft keyboard before the checks run.
          Utils.toggleSoftInput(getActivity(), datePicker, false, 0);
          validateDate();
        }
      }
    });

    skipButton = view.findViewById(R.id.bottom_hint);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          // Skipping switches to tab 3 without validating or saving anything.
          DiscoverActivity discoverActivity = (DiscoverActivity) getActivity();
          discoverActivity.showTab(3);

          GlideApplication.analyticsAppboy.setUserEvent("eventDiscover_ProfileCreationSkipped");
      }
    });

    if(SystemInfo.isSkipDiscoverDisabled(GlideApplication.applicationContext)) {
      skipButton.setVisibility(View.GONE);
    }

    previewImage = (ImageView) view.findViewById(R.id.preview_image);
    previewImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Picking a new photo is refused while an upload is running.
        if (S3Uploader.isUploadInProgress()) {
          Toast.makeText(GlideApplication.applicationContext, R.string.cancel_uploading, Toast.LENGTH_LONG).show();

        } else {
          Intent intent = new Intent(getActivity(), GetPictureActivity.class);
          ((DiscoverActivity) getActivity()).startActivityForResult(intent, 10012);
        }
      }
    });
    datePicker = (InScrollDatePicker) view.findViewById(R.id.date_picker);

    birthDate = SharedPrefsManager.getInstance().getBirthday();

    scrollView = (ScrollView) view.findViewById(R.id.container2);

    Activity owner = getActivity();
    // The hint dialog is shown only when the host activity exists, is not finishing, and the
    // preference allows it.
    if (owner != null && !owner.isFinishing() && SharedPrefsManager.getInstance().shouldShowDiscoverJoinHint()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(owner,
              R.style.Theme_Behind_Purple));
      // On API 11 and later a styled `TextView` replaces the plain dialog title.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        final TextView title = new TextView(owner);
        title.setText(R.string.use_amplitude_title);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(owner.getResources().getColor(R.color.light_pink));
        title.setHeight((int) Utils.dpToPx(45.0f));
        title.setBackgroundColor(owner.getResources().getColor(R.color.violet_18_alpha));
        builder.setCustomTitle(title);
      } else {
        builder.setTitle(R.string.use_amplitude_title);
      }

      View layoutView = LayoutInflater.from(owner).inflate(R.layout.alertdialog_hint,
              null, false);

      builder.setPositiveButton(getString(R.string.dialog_hint), null);
      builder.setView(layoutView);
      infoDialog = builder.create();
      infoDialog.show();
      // Recolors the platform title divider; if the id or view is missing, the resulting exception
      // is swallowed.
      try {
        int titleDividerId = infoDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = infoDialog.findViewById(titleDividerId);
        divider.setBackgroundColor(getResources().getColor(R.color.violet_18_alpha));
      } catch (Exception ignored) {}
    }

    return view;
  }

  /**
   * Sizes the preview as a square that fits the screen beside the radio buttons and above the
   * other rows. It returns false without changes when the fragment is not shown or the bitmap is
   * null, so callers can fall back to a download.
   */
  public final boolean setPreviewBitmap(Bitmap bitmap) {
    boolean result = false;
    if ((isVisible() || isResumed()) && previewImage != null &&
            bitmap != null && getActivity() != null) {
      Resources res = getActivity().getResources();
      int[] res2 = Utils.getScreenSize();

      // `measure(0, 0)` uses an UNSPECIFIED spec, giving natural sizes even before layout.
      option1Button.measure(0, 0);
      datePicker.measure(0, 0);
      skipButton.measure(0, 0);
      hintText.measure(0, 0);

      // Example: with `res2[1]` = 1080 and a radio width of 200, this is 880. With `res2[0]` =
      // 1920 and heights of 150+400+100+60+90, the other side is 1120, so 880 is kept unless it is
      // below the minimum thumbnail size.
      int imageSizeI = res2[1] - option1Button.getMeasuredWidth();

      int imageSizeII = res2[0] - ((int) res.getDimension(R.dimen.discover_filter_title_height) + datePicker.getMeasuredHeight() + skipButton.getMeasuredHeight() + hintText.getMeasuredHeight() + (int) Utils.dpToPx(30.0f));

      if (imageSizeI > imageSizeII) {
        imageSizeI = imageSizeII;
      }

      int minImageSize = (int) res.getDimension(R.dimen.min_height_thumbnail);

      imageSizeI = imageSizeI >= minImageSize ? imageSizeI : minImageSize;

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();

      params.height = imageSizeI;
      params.width = imageSizeI;

      previewImage.setLayoutParams(params);
      previewImage.setImageBitmap(bitmap);

      hasPhoto = true;

      // Scrolls back to the top after 500 ms, once the resized image has been laid out.
      scrollView.postDelayed(new Runnable() {
        @Override
        public void run() {
          scrollView.smoothScrollTo(0, 0);
        }
      }, 500);

      result = true;
    }
    return result;
  }

  /**
   * Checks run in the order age, photo, gender. Every failing field is outlined red, but only the
   * first failure shows a message because `flag` turns false. The picker is disabled and the check
   * is posted to its queue, so it runs after events already queued, then the picker is re-enabled.
   */
  protected final void validateDate() {
    datePicker.setEnabled(false);
    datePicker.post(new Runnable() {
      @Override
      public void run() {
        boolean flag = true;
        datePicker.setEnabled(true);
        datePicker.requestFocus();

        // The month comes from the picker zero-based; any age under 13 is rejected.
        if (Utils.getAge(
                datePicker.getDayOfMonth(),
                datePicker.getMonth(),
                datePicker.getYear()) < 13) {
          datePicker.setBackgroundResource(R.drawable.basic_round_rect_red);

          AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                  R.style.Theme_Behind_Purple));
          builder.setMessage(R.string.too_young_alert);
          builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          AlertDialog dialog = builder.create();
          dialog.show();
          flag = false;
        } else {
          datePicker.setBackgroundResource(R.drawable.hollow_round_rect_gray);
          // `birthDate` takes the picker value only when the age check passes.
          birthDate = Calendar.getInstance();
          birthDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
          flag = true;

        }

        if (!hasPhoto) {
          previewImage.setBackgroundResource(R.drawable.basic_round_rect_red);
          if (flag) {
            Toast.makeText(GlideApplication.applicationContext, R.string.please_enter_your_photograph, Toast.LENGTH_LONG).show();
            flag = false;
          }
        } else {
          previewImage.setBackgroundResource(R.drawable.img_default);
        }

        if (!option0Button.isChecked() && !option1Button.isChecked()) {
          optionGroup.setBackgroundResource(R.drawable.basic_round_rect_red);
          if (flag) {
            Toast.makeText(GlideApplication.applicationContext, R.string.please_choose_your_gender, Toast.LENGTH_LONG).show();
            scrollView.scrollTo(0, 0);
            flag = false;
          }
        } else {
          optionGroup.setBackgroundResource(R.drawable.hollow_round_rect_gray);
        }

        // Everything passed: gender and birthday go to the activity, the age filter preferences
        // are reset, a fresh search is requested and tab 1 is shown.
        if (flag) { // Considering done
          ((DiscoverActivity) getActivity()).syncGenderToProfile(option0Button.isChecked());
          ((DiscoverActivity) getActivity()).updateUserDiscoverMode(true, birthDate);

          SharedPrefsManager.getInstance().setIntPreference("DiscoverFilterFragment_MIN_AGE_KEY", -1);
          SharedPrefsManager.getInstance().setIntPreference("DiscoverFilterFragment_MAX_AGE_KEY", -1);

          DiscoverActivity.requestFreshSearch();

          DiscoverActivity discoverActivity = (DiscoverActivity) getActivity();
          discoverActivity.showTab(1);

          AnalyticsAppflyer.logEvent("did_JOIN_TO_DISCOVER");
          GlideApplication.analyticsAppboy.setUserEvent("eventDiscover_ProfileCreated");
        }
      }
    });

  }

  @Override
  public void onResume() {
    super.onResume();

    // Gender 0 checks `option0`, 1 checks `option1`, and any other value leaves both unchecked.
    short gender = ((DiscoverActivity) getActivity()).getGender();
    switch (gender) {
      case 0:
        option0Button.setChecked(true);
        option1Button.setChecked(false);
        break;
      case 1:
        option0Button.setChecked(false);
        option1Button.setChecked(true);
        break;
      default:
        option0Button.setChecked(false);
        option1Button.setChecked(false);
    }

    String urlForBitmap = ((DiscoverActivity) getActivity()).getPicUrl();

    if (birthDate == null) {
      birthDate = Calendar.getInstance();
      birthDate.set(Calendar.YEAR, birthDate.get(Calendar.YEAR));
    }

    // A birthday equal to today, such as the fresh default above, is replaced by 1 January 2010 so
    // the picker does not open on the current date.
    if (DateUtils.isToday(birthDate.getTimeInMillis())) {
      birthDate.set(2010, Calendar.JANUARY, 01);
    }

    // The picker's maximum is set one second before now.
    Utils.initDatePicker(this.datePicker,
            this.birthDate, System.currentTimeMillis() - 1000);

    // check if we can use bitmap for preview
    if (!setPreviewBitmap(((DiscoverActivity) getActivity()).getDiscoverBitmap()) && !TextUtils.isEmpty(urlForBitmap)) {
      Resources r = getActivity().getResources();
      int w = r.getDimensionPixelSize(R.dimen.min_height_chat);
      int h = r.getDimensionPixelSize(R.dimen.min_height_thumbnail);

      GlideVolleyServer.getInstance().getImageLoader().
              get(urlForBitmap, new ImageLoader.ImageListener() {
                @Override
                public final void onErrorResponse(VolleyError error) {
                  Utils.log("DiscoverJoinFragment", Log.getStackTraceString(error), Log.INFO);
                }

                @Override
                public final void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                  Bitmap bitmap = imageContainer.getBitmap();
                  // Volley's `ImageLoader` can call `onResponse` first with a null bitmap when the
                  // image is not cached, so null is skipped.
                  if (bitmap != null) {
                    setPreviewBitmap(bitmap);
                  }
                }
              }, w, h);
    }
  }

  @Override
  public void onPause() {
    // Captures the picker date even if it failed the age check, so the same date reappears on
    // resume.
    this.birthDate = Calendar.getInstance();
    birthDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

    super.onPause();
  }

}
