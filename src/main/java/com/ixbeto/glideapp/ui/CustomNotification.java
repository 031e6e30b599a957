/*
 * Declares an empty notification class with no fields or methods.
 */
package com.ixbeto.glideapp.ui;

public class CustomNotification {
}
