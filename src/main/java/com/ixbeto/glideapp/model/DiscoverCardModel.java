/*
 * Declares an empty model type with no fields or methods.
 */
package com.ixbeto.glideapp.model;

public class DiscoverCardModel {
}
