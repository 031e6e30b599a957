// Stand-in for the in-house glidematerial dialogs library (not served): its SimpleDialogFragment is used only as a DialogFragment base.
package com.glidematerial.dialogs.fragment;

import androidx.fragment.app.DialogFragment;

public class SimpleDialogFragment extends DialogFragment {
}
