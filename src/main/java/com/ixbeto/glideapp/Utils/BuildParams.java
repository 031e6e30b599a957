package com.ixbeto.glideapp.Utils;

/**
 * Declares no members.
 */
public class BuildParams {
}
