/*
 * Switches the Renlario SDK's environment mode on the main thread. Run on any other thread, it
 * posts a new copy of itself to the main handler; on the main thread it resets
 * RenlarioSDKManager's login-attempt counter, giving later logins a full retry allowance, and then
 * applies the mode.
 */
package com.ixbeto.glideapp.managers;

import android.os.Looper;

import com.ixbeto.glideapp.GlideApplication;

import renlario.client.RenlarioSDK;

class UpdateEnvironmentRunnable
  implements Runnable
{
  /**
   * Stored only so that a copy re-posted to the main thread carries the same manager.
   */
  final RenlarioSDKManager manager;
  final RenlarioSDK.ENVIRONMENTMODE environmentMode;

  UpdateEnvironmentRunnable(RenlarioSDKManager manager, RenlarioSDK.ENVIRONMENTMODE environmentMode)
  {
    this.manager = manager;
    this.environmentMode = environmentMode;
  }

  @Override
  public void run()
  {
    // the environment mode is only changed on the main thread
    if (Looper.getMainLooper() != Looper.myLooper())
    {
      GlideApplication.getMainHandler().post(new UpdateEnvironmentRunnable(manager, environmentMode));
    }
    else
    {
      // The counter is cleared before the mode change, so logins that follow the switch get all
      // three attempts.
      RenlarioSDKManager.loginAttempts = 0;
      GlideApplication.getSdk().setEnvironmentMode(environmentMode);
    }
  }
}
