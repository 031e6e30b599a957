/*
 * Settings list entry whose isSelectable returns false; its label, icon and listener fields start
 * at 0 and null.
 */
package com.ixbeto.glideapp.model;

import android.view.View;

public class EntryItem implements SettingsItem{
    private int labelResId = 0;
    private int iconResId = 0;
    private View.OnClickListener clickListener = null;

    @Override
    public boolean isSelectable() {
        return false;
    }
}
