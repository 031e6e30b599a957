/*
 * Declares an empty interface with no methods.
 */
package com.ixbeto.glideapp.interfaces;

public interface PlayerListener {
}
