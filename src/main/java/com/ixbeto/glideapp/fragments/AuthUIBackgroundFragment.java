/*
 * Inflates a fixed background layout for the authentication screens; it attaches no listeners and
 * keeps no state.
 */
package com.ixbeto.glideapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.R;

public class AuthUIBackgroundFragment extends Fragment {
  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_auth_ui_background, container, false);
  }
}
