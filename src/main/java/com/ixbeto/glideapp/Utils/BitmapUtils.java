/*
 * A class that cannot be instantiated and has no members.
 */
package com.ixbeto.glideapp.Utils;

public class BitmapUtils {
    private BitmapUtils() {
    }

}
