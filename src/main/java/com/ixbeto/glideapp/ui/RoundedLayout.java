/*
 * Draws a rounded background, white by default, and animates its own size, bottom margin and
 * corner radius from one fraction. init() records a full-size state (width from
 * Utils.getScreenSize()[1], height from a dimension) and the deltas to a 64 dp square.
 * setRadiusAndPosition interpolates between them, and the inner drawable reads the shared paint
 * and radius on each draw.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;

public class RoundedLayout extends FrameLayout{

	private Paint bgPaint;
	private float cornerRadius = 0;
	private FrameLayout.LayoutParams layoutParams;
	private static final int BASE_SIZE = Utils.dpToPxInt(64);
	private static final int BASE_MARGIN = Utils.dpToPxInt(16);
	private static final int BASE_RADIUS = Utils.dpToPxInt(15);
	private int baseHeight;
	private int baseWidth;
	private float widthDelta;
	private float heightDelta;
	private float baseBottomMargin;

	public RoundedLayout(Context context)  {
		super(context);
		init();
	}

	public RoundedLayout(Context context, AttributeSet attrs)  {
		super(context, attrs);
		init();
	}

	public RoundedLayout(Context context, AttributeSet attrs, int defStyleAttr)  {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()  {

		Resources res = getResources();
		bgPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
		// bgPaint must exist before this line, because the RoundedDrawable constructor sets its
		// color and style.
		setBackground(new RoundedDrawable());
		baseWidth = Utils.getScreenSize()[1];
		baseHeight = res.getDimensionPixelSize(R.dimen.notification_recording_layout_base_height);
		widthDelta = baseWidth - BASE_SIZE;
		heightDelta = BASE_SIZE - baseHeight;
		baseBottomMargin = BASE_MARGIN + res.getDimensionPixelSize(R.dimen.notification_recording_layout_height) ;
		res.getDimensionPixelSize(R.dimen.notification_recording_layout_height);
	}

	public void setBgColor(int color)  {
		if (bgPaint.getColor() != color)
			bgPaint.setColor(color);
	}

	/**
	 * Needs FrameLayout.LayoutParams already set, or the cast fails. Example: at 0 the view keeps
	 * baseWidth, baseHeight and no margin; at 1 it becomes a BASE_SIZE square with
	 * baseBottomMargin; at 0.5 perc is 50, so the radius is 100 px on Lollipop and later, 50
	 * before.
	 */
	public void setRadiusAndPosition(float percent)  {
		int perc = (int)(percent * 100);
		layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			cornerRadius = perc * 2;
		} else {
			cornerRadius = perc;
		}
		layoutParams.width = baseWidth - (int)(widthDelta * percent);
		layoutParams.height = baseHeight + (int)(heightDelta * percent);
		layoutParams.bottomMargin = (int) (baseBottomMargin * percent);
		setLayoutParams(layoutParams);
	}

	private class RoundedDrawable extends Drawable  {

		public RoundedDrawable()
		{
			bgPaint.setColor(Color.WHITE);
			bgPaint.setStyle(Paint.Style.FILL);
			bgPaint.setAntiAlias(true);
		}
		@Override
		public void draw(Canvas canvas) {
			// Fills the whole canvas with the current cornerRadius, so radius changes show on the
			// next redraw.
			RectF contentRect = new RectF(0,0,canvas.getWidth(), canvas.getHeight());
			canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, bgPaint);
		}

		@Override
		public void setAlpha(int alpha) {}

		@Override
		public void setColorFilter(ColorFilter cf) {}

		@Override
		public int getOpacity() {	return PixelFormat.UNKNOWN;	}

	}
}
