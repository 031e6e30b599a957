/*
 * Shows an about screen with a toolbar, two legal entries and a version entry, and routes taps on
 * all three to this fragment's own onClick. onCreate turns on the options menu,
 * onPrepareOptionsMenu swaps in the settings menu, and onPause detaches the database helper's
 * current listener. The legal entries open a browser view only while GlideApplication.DISABLE_EULA
 * is false. Taps on the version entry are passed to GlideDevUtils.
 */
package com.ixbeto.glideapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideDevUtils;
import com.ixbeto.glideapp.Utils.Utils;

public class AboutGlideFragment extends Fragment implements View.OnClickListener   {
  
  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this flag the fragment never receives onPrepareOptionsMenu, so the settings menu
    // would not replace the current one.
    setHasOptionsMenu(true);
  }
  
  @Override public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_about_glide, container, false);
  }
  
  @Override public void onPause() {
    super.onPause();
    // Clears the shared singleton's listener so it holds no callback while this screen is paused.
    Diablo1DatabaseHelper.getInstance().setCurrentListener(null);
  }
  
  @Override public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.tap_privacy_policy).setOnClickListener(this);
    view.findViewById(R.id.tap_terms_of_use).setOnClickListener(this);
    // The version view also takes clicks, so the same onClick below handles it by id.
    TextView version = (TextView) view.findViewById(R.id.tap_version);
    version.setOnClickListener(this);
    Utils.getVersionName();
    version.setText("Messenger.v10.361.303");
    Toolbar toolbar = (Toolbar) view.findViewById(R.id.about_toolbar);
    toolbar.setTitle(R.string.menu_about_glide);
    toolbar.setNavigationIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_back_arrow_vector, null));
    // The back arrow pops the fragment back stack rather than finishing the activity, which
    // returns to whatever screen added this one.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });
  }
  
  @Override public void onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Clearing first keeps items left by the activity or an earlier fragment from piling up next
    // to the settings menu.
    menu.clear();
    getActivity().getMenuInflater().inflate(R.menu.menu_settings, menu);
  }
  
  @Override public void onClick(final View v) {
    // Dispatches by view id; any id other than the three wired in onViewCreated falls through and
    // does nothing.
    switch (v.getId()) {
      case R.id.tap_privacy_policy:
        // When DISABLE_EULA is true the tap is swallowed and nothing opens.
        if(!GlideApplication.DISABLE_EULA) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.messenger.example/privacy")));
        }
        break;
      case R.id.tap_terms_of_use:
        if(!GlideApplication.DISABLE_EULA) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.messenger.example/eula")));
        }
        break;
      case R.id.tap_version:
        // Whatever a version tap does is decided inside GlideDevUtils.
        GlideDevUtils.onVersionClicked();
        break;
    }
  }
}
