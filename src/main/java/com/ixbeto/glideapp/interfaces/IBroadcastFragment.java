/*
 * Declares what a broadcast screen offers its controller: the layout container, a start callback,
 * starting a session with a size, a name and session data, checking a session by id, the video
 * sender, the screen size and hiding controls.
 */
package com.ixbeto.glideapp.interfaces;

import android.graphics.Point;
import android.widget.RelativeLayout;

import com.ixbeto.glideapp.managers.BroadcasterManager;

public interface IBroadcastFragment {
  RelativeLayout getContainer();

  void onBroadcastStarted();

  void startSession(int width, int height, String sessionName, BroadcasterManager.SessionData sessionData);

  boolean isSessionActive(int id);

  VideoMessageSenderInterface getVideoSender();

  Point getScreenSize();

  void hideControls();
}
