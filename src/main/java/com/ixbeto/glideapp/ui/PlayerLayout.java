/*
 * A RelativeLayout subclass that adds only a code-only constructor.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.widget.RelativeLayout;

public class PlayerLayout extends RelativeLayout {

	public PlayerLayout(Context context) {
		super(context);
	}
}
