package com.ixbeto.glideapp.Utils;

/**
 * Declares no members.
 */
public class BuildParams {
    /** Switches off the server-driven system popups (SystemInfoUI). */
    public static final boolean systemInfoDisabled = false;
}
