/*
 * Shows the contacts-permission prompt inside RegistrationActivity. Its confirm button calls
 * handleBackToStart with false and its share menu item calls it with true. The toolbar found in
 * the inflated view is kept so it can be set as the activity's action bar each time the fragment
 * is unhidden.
 */
package com.ixbeto.glideapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.auth.RegistrationActivity;

public class AskContactsPermissionFragment extends Fragment {
  
  /**
   * Kept from onCreateView so onHiddenChanged can install it again after the fragment was hidden.
   */
  private Toolbar toolbar;
  
  @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.menu_toolbar_share, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_ask_contacts_permission, container, false);
    // The cast assumes the fragment is hosted by RegistrationActivity; any other host makes the
    // click throw ClassCastException.
    view.findViewById(R.id.authConfirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((RegistrationActivity) getActivity()).handleBackToStart(false);
      }
    });
    // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
    setHasOptionsMenu(true);
    toolbar = (Toolbar) view.findViewById(R.id.ask_contacts_toolbar);
    return view;
  }
  
  @Override public boolean onOptionsItemSelected(final MenuItem item) {
    // Only the share item is handled here; every other item goes to the default handling.
    switch(item.getItemId()) {
      case R.id.menu_share_glide:
        ((RegistrationActivity) getActivity()).handleBackToStart(true);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override public void onHiddenChanged(final boolean hidden) {
    super.onHiddenChanged(hidden);
    // onHiddenChanged fires only on show or hide changes, not on the first add, and only the
    // change to visible swaps the action bar.
    if(!hidden) {
      ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }
  }
}
