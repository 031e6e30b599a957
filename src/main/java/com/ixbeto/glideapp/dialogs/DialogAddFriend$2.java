package com.ixbeto.glideapp.dialogs;

import android.content.DialogInterface;

/**
 * Click handler whose body always throws, so any click that reaches it raises an exception.
 */
class DialogAddFriend$2 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        throw null;
    }
}
