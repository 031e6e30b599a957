/*
 * Settings list entry that reports itself as a section rather than a setting.
 */
package com.ixbeto.glideapp.model;

public class SectionItem implements SettingsItem {
    private int sectionId = 0;
    public SectionItem() {

    }

    @Override
    public boolean isSection(){
        return true;
    }
}
