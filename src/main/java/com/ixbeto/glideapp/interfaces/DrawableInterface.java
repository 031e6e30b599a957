package com.ixbeto.glideapp.interfaces;

import android.graphics.RectF;
import android.view.View;

/**
 * A drawn item with bounds and visibility that can be refreshed and released.
 */
public interface DrawableInterface {

  View getView();

  /** True once the drawable's loads were cancelled: avatar items stop loading for it. */
  boolean isDestroyed();

  boolean isAttached();

  RectF getAvatarBounds();

  void release();

  public void refresh();
}
