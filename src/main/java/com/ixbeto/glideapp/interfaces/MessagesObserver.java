/*
 * Declares one callback for a change to a thread's messages; the thread is passed as an untyped
 * Object.
 */
package com.ixbeto.glideapp.interfaces;

public interface MessagesObserver {
  void onMessagesChanged(Object thread);
}
