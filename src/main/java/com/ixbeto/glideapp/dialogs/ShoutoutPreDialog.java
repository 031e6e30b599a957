/*
 * Fragment that only inflates the `dialog_shoutout_pre` layout.
 */
package com.ixbeto.glideapp.dialogs;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbeto.glideapp.R;

public class ShoutoutPreDialog extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `attachToRoot` is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_shoutout_pre, container, false);
    }
}
