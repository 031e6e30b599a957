/*
 * Declares an empty public class that has no constants, methods or behavior.
 */
package com.ixbeto.common;

public class WearConsts {
}
