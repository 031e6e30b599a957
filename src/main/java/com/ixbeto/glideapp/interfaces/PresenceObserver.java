/*
 * Declares callbacks that receive either the whole presence map from string keys to flags or a set
 * of user strings.
 */
package com.ixbeto.glideapp.interfaces;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public interface PresenceObserver {
  public void onPresenceMapUpdated(ConcurrentHashMap<String, Boolean> presenceMap);
  public void onPresenceUpdated(HashSet<String> presenceUsers);
}
