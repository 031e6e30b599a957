/*
 * Declares an empty class with no fields or methods.
 */
package com.ixbeto.glideapp.imagepicker;

public class CropOption
{
}
