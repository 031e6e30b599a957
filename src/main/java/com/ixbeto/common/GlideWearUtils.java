/*
 * Declares an empty public class that has no fields, methods or behavior.
 */
package com.ixbeto.common;

public class GlideWearUtils {
}
