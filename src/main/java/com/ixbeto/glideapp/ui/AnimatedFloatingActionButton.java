/*
 * Draws a round button whose background layers an oval over a base drawable, and shows either one
 * centered image via setImage or a list of centered images via setImageList. The list is built in
 * two pre-draw passes. layoutListener waits until the view has a width, replaces all children with
 * one ImageView per resource id, then hands off to marginListener on the last image.
 * marginListener uses that image's width to offset the first and third images. The two listeners
 * share width, imageViews and currentImageView.
 */
package com.ixbeto.glideapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixbeto.glideapp.Utils.UiUtils;
import com.ixbeto.glideapp.Utils.Utils;

public class AnimatedFloatingActionButton extends FrameLayout {

	private LayerDrawable layerDrawable;
	private ShapeDrawable circleDrawable;

	private int[] imageResIds;
	private ImageView currentImageView;
	private ImageView[] imageViews;
	private Context context;
	private int width;
	private Drawable baseDrawable;
	private int centerX;
	private int[] colors;

	/**
	 * Removes itself before anything else so it runs once per setImageList call, on the first draw
	 * after that call, when getWidth() holds the laid-out width.
	 */
	ViewTreeObserver.OnPreDrawListener layoutListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			getViewTreeObserver().removeOnPreDrawListener(layoutListener);
			width = getWidth();
			// Clears any image from setImage or from an earlier list, so the children match
			// imageResIds index for index.
			removeAllViews();
			imageViews = new ImageView[imageResIds.length];
			for (int i = 0; i < imageResIds.length; i++) {
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				currentImageView = new ImageView(context);
				currentImageView.setLayoutParams(layoutParams);
				currentImageView.setBackgroundResource(imageResIds[i]);
				imageViews[i] = currentImageView;
				addView(currentImageView);
			}
			// The margins depend on the measured width of an image, which is known only after
			// these new children are laid out, so the second pass waits for the next pre-draw of
			// the last image added.
			currentImageView.getViewTreeObserver().addOnPreDrawListener(
					marginListener);
			return true;
		}
	};

	ViewTreeObserver.OnPreDrawListener marginListener = new ViewTreeObserver.OnPreDrawListener() {

		@Override
		public boolean onPreDraw() {
			currentImageView.getViewTreeObserver().removeOnPreDrawListener(
					marginListener);
			// Half the button plus half the last image: for a 200 px button and a 40 px image,
			// centerX is 100 + 20 = 120.
			centerX = width / 2 + (currentImageView.getWidth()) / 2;
			for (int i = 0; i < imageViews.length; i++) {
				LayoutParams currentLayoutParams = (LayoutParams) imageViews[i]
						.getLayoutParams();
				// Only the first image gets a right margin and the third a left margin; the second
				// and any after the third stay centered.
				if(i==0) {
					applyMargin(currentLayoutParams, -3, centerX);
				} else if (i == 2) {
					applyMargin(currentLayoutParams, -4, centerX);
				}
			}
			// the margins were changed in place, so the images are laid out again
			requestLayout();
			// Drops the shared reference once both passes are done; imageViews still holds every
			// image.
			currentImageView = null;
			return true;
		}
	};

	// direction: -1 top, -2 bottom, -3 right, -4 left
	private void applyMargin(LayoutParams layoutParams, int direction, int margin) {
		// Codes other than -1 to -4 leave the params untouched.
		switch (direction) {
			case -1:
				layoutParams.topMargin = margin;
				break;
			case -4:
				layoutParams.leftMargin = margin;
				break;
			case -3:
				layoutParams.rightMargin = margin;
				break;
			case -2:
				layoutParams.bottomMargin = margin;
				break;
		}
	}

	public void setAnimationDirection(int direction) {
	}

	@SuppressLint("NewApi")
	private void init(Context ctx) {
		// In the layout editor preview nothing below runs, so context, circleDrawable and the
		// layered background stay unset.
		if (isInEditMode()) {
			return;
		}
		context = ctx;
		circleDrawable = new ShapeDrawable(new OvalShape());
		baseDrawable = UiUtils.getDrawable(2131231856);
		layerDrawable = new LayerDrawable(new Drawable[]{baseDrawable,
				circleDrawable});

		// Layer 0 fills the whole bounds; layer 1, the oval, is inset on all four sides by
		// Utils.dpToPxInt(8-2) pixels, so the base drawable shows as a ring around it.
		layerDrawable.setLayerInset(0, 0, 0, 0, 0);
		int padding = Utils.dpToPxInt(8-2);
		layerDrawable.setLayerInset(1, padding, padding, padding, padding);
		setBackground(layerDrawable);
	}

	public void setFloatingButtonColors(int[] colors, int size) {
		this.colors = colors;
		// size is used as an index, so it must be between 0 and colors.length - 1.
		circleDrawable.getPaint().setColor(this.colors[size]);
	}

	public void setImage(int imageResId) {
		// Replaces every child with a single image centered in the button.
		removeAllViews();
		ImageView imageView = new ImageView(context);
		imageView.setBackgroundResource(imageResId);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		addView(imageView, layoutParams);
	}

	public AnimatedFloatingActionButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AnimatedFloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AnimatedFloatingActionButton(Context context) {
		super(context);
		init(context);
	}

	public void setImageList(int[] imageResIds) {
		this.imageResIds = imageResIds;
		// Children are not built here but on the next pre-draw, once the width is known.
		getViewTreeObserver().addOnPreDrawListener(layoutListener);
	}

	public void setStartColor(int startColor) {
		circleDrawable.getPaint().setColor(startColor);
	}
}
