package com.ixbeto.glideapp.interfaces;

import android.graphics.RectF;
import android.view.View;

/**
 * A drawn item with bounds and visibility that can be refreshed and released.
 */
public interface DrawableInterface {

  View getView();

  boolean isVisible();

  RectF getBounds();

  void release();

  public void refresh();
}
