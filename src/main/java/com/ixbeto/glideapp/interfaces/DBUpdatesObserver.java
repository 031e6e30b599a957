/*
 * Declares callbacks for an observer told when a user, a thread or a message record changes, with
 * one method for each kind of record.
 */
package com.ixbeto.glideapp.interfaces;

import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;

public interface DBUpdatesObserver {
  void onUserUpdated(GlideUser updatedUser);

  void onThreadUpdated(GlideThread updatedThread);

  void onMessageUpdated(GlideMessage updatedMessage);
}
