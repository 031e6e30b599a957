/*
 * Lets a row say whether it is a header; selectability follows from that unless an implementation
 * overrides it.
 */
package com.ixbeto.glideapp.model;

/**
 * A row of the settings list: a section header or an entry.
 */
public interface SettingsItem {

    default boolean isSection() {
        return false;
    }

    /** Section headers are never selectable. */
    default boolean isSelectable() {
        return !isSection();
    }
}
