/*
 * Read-only preview of the user's discover profile inside `DiscoverActivity`. `onResume` fills the
 * name, a gender-and-age subtitle and the photo, taking the activity's bitmap when it can be
 * applied, otherwise downloading the picture URL. One button switches to tab 3 and the other
 * triggers the activity's back handling.
 */
package com.ixbeto.glideapp.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.DiscoverActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import java.util.Calendar;

public class DiscoverPreviewFragment extends Fragment {

  private View backButton = null;
  ImageView photoView = null;

  private TextView titleText = null;
  private TextView subtitleText = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_discover_preview, container, false);
    backButton = view.findViewById(R.id.discover_tab);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() != null) {
          DiscoverActivity discoverActivity = (DiscoverActivity) getActivity();
          discoverActivity.showTab(3);
        }
      }
    });
    view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() != null) {
          DiscoverActivity discoverActivity = (DiscoverActivity) getActivity();
          discoverActivity.onBackPressed();
        }
      }
    });

    photoView = (ImageView) view.findViewById(R.id.preview_photo);
    titleText = (TextView) view.findViewById(R.id.title);
    subtitleText = (TextView) view.findViewById(R.id.subtitle);


    return view;
  }

  /**
   * Sets the bitmap only when it is non-null and the fragment is visible or resumed, and returns
   * whether it did, so callers know to download instead.
   */
  final boolean applyBitmap(ImageView imageView, Bitmap bitmap) {
    if (bitmap != null && (isVisible() || isResumed())) {
      imageView.setImageBitmap(bitmap);
      return true;
    }
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Only gender 0 is treated as male; every other value is labelled female.
    boolean isMale = ((DiscoverActivity) getActivity()).getGender() == 0;
    Calendar birthDate = SharedPrefsManager.getInstance().getBirthday();

    String titleString = ((DiscoverActivity) getActivity()).getFirstName() +
            " " + ((DiscoverActivity) getActivity()).getLastName();
    titleText.setText(titleString);

    String subtitleString = (String) (isMale ? getResources().getText(R.string.male) : getResources().getText(R.string.female));
    if (birthDate != null) {
      // An `IllegalArgumentException` from the age calculation is ignored, leaving the subtitle as
      // the gender alone.
      try {
        subtitleString += ", " + Utils.getAge(birthDate.get(Calendar.DAY_OF_MONTH), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.YEAR));
      }
      catch (IllegalArgumentException ignored) {}
    }

    subtitleText.setText(subtitleString);

    boolean res = applyBitmap(photoView, ((DiscoverActivity) getActivity()).getDiscoverBitmap());

    String pic = ((DiscoverActivity) getActivity()).getPicUrl();

    if (!res && !TextUtils.isEmpty(pic)) {
      int[] rect = Utils.getScreenSize();

      // Volley may first call `onResponse` with a null bitmap; `applyBitmap` ignores that call.
      // `rect[1]` bounds both the maximum width and the maximum height.
      GlideVolleyServer.getInstance().getImageLoader().get(pic, new ImageLoader.ImageListener() {
        @Override
        public final void onErrorResponse(VolleyError error) {
          Utils.log("DiscoverPreviewFragment", Log.getStackTraceString(error), Log.INFO);
        }

        @Override
        public final void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
          applyBitmap(photoView, imageContainer.getBitmap());
        }
      }, rect[1], rect[1]);
    }
  }
}
