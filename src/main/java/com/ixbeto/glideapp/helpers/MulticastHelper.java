/*
 * Declares an empty class with no fields or methods.
 */
package com.ixbeto.glideapp.helpers;

public class MulticastHelper
{
}
