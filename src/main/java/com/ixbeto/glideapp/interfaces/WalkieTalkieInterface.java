/*
 * Declares hooks a screen exposes for state changes, for creating, preparing and selecting the
 * options menu, and for new intents; onCreateMenu returns a boxed Boolean.
 */
package com.ixbeto.glideapp.interfaces;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public interface WalkieTalkieInterface {
  void onStateChanged(int state);
  Boolean onCreateMenu(Menu menu);
  boolean onOptionsItemSelected(MenuItem item);

  void onNewIntent(Intent intent);
  boolean onPrepareMenu(Menu menu);
}
