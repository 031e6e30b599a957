/*
 * Declares an interface with no methods, so implementers need no code.
 */
package com.ixbeto.glideapp.interfaces;

public interface IVideoManager {

}
