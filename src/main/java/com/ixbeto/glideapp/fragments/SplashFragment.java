/*
 * Shows the splash layout and runs a pending action when the fragment is attached.
 */
package com.ixbeto.glideapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;

public class SplashFragment extends Fragment {

    /**
     * Set from outside the fragment; it runs at most once, on the next onAttach, and is then
     * cleared.
     */
    Runnable pendingAction;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlideApplication app = (GlideApplication) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root gets no layout params from the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_splashscreen, null, false);
        return rootView;
    }


}
