/*
 * Shows a tooltip bubble in a PopupWindow, with an arrow pointing at an anchor view. It is built
 * with create and configured by the chained setters, and every show method ends in scheduleShow
 * and showNow. buildParams measures the content and calls calculatePosition, which picks the side,
 * the arrow drawable, the margins and the screen point. If the anchor has no layout yet,
 * needsRepositioning is set and the pre-draw listener retries on the next frame. Anchor scrolls
 * and rotation changes seen in onGlobalLayout also reposition the popup. The static currentTip is
 * used to dismiss the previously shown tooltip when a new one appears.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.view.ViewCompat;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideAnimatorListener;
import com.ixbeto.glideapp.Utils.Size;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;

public class ToolTip extends PopupWindow implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Pixel gap used two ways: as the bubble margin that leaves room for the arrow, and as the
     * extra size that measureContent adds on its first pass.
     */
    private static final int gapSize = Utils.dpToPxInt(6);
    private View anchor;
    private ViewGroup container;
    private TextView label;
    private ImageView arrowView;
    private View bubble;

	/**
	 * Set in showAtLocation, which first dismisses the previous value; cleared in dismiss.
	 */
	private static ToolTip currentTip = null;
    ViewTreeObserver.OnScrollChangedListener scrollListener;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Values 0 to 7 force a placement in calculatePosition; -1 or any other value selects
     * automatic placement.
     */
    private int position = -1;
    /**
     * Milliseconds. Only a value above zero schedules a dismiss, once the fade-in animation
     * reports state 1.
     */
    private long autoDismissDelay;
    private boolean dismissOnTouch = false;
    private Runnable upTouchAction = null;
	private String eventValue;
    /**
     * Rotation in degrees, recorded when the popup is shown and compared against in
     * onGlobalLayout.
     */
    private int lastScreenState;
    private boolean faded = false;
    private int showDelay = 0;
    /**
     * Set when calculatePosition finds no anchor layout or when the rotation changes; the pre-draw
     * listener reads it and clears it.
     */
    private boolean needsRepositioning;
    /**
     * Repositions or shows the popup on the next frame. It returns true so the frame still draws.
     */
    ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener(){

        @Override
        public boolean onPreDraw() {
            // Removing itself first makes the listener run once per registration; onGlobalLayout
            // adds it again after a rotation.
            anchor.getViewTreeObserver().removeOnPreDrawListener(this);
            if(needsRepositioning)
            {
                needsRepositioning = false;
                if (ToolTip.this.isShowing())
                {
                    updatePosition();
                }
                else
                {
                    TooltipParams params = buildParams();
                    if (params!=null) {
                        Point n = params.getPoint();
                        showAtLocation(anchor, Gravity.NO_GRAVITY, n.x, n.y);
                    }
                }

            }
            return true;
        }
    };


    /**
     * Result of buildParams: the screen point for showAtLocation or update, and the popup size.
     */
    public class TooltipParams
    {
        private Point point;
        private Size size;
        public TooltipParams(Point point, Size size) {
            this.point = point;
            this.size = size;

        }

        public Point getPoint()
        {
            return point;
        }
        public Size getSize()
        {
            return size;
        }
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder(" x = ").append(this.point.x).append(" y = ").append(this.point.y).append("  Width =  ").append(this.size.getWidth()).append("  Height = ").append(this.size.getHeight());
            return stringBuilder.toString();
        }

    }


    /**
     * Registers the listeners this class relies on: pre-draw, global layout, scroll tracking, and
     * the anchor detach that dismisses the popup.
     */
    private ToolTip(View anchor, String value) {
		this.anchor=anchor;
        anchor.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        Context context = anchor.getContext();
        this.container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.glide_tooltip, null);
        this.label = (TextView) container.findViewById(R.id.textLabel);
        this.arrowView = (ImageView) container.findViewById(R.id.arrowView);
        this.bubble = container.findViewById(R.id.bubble);
        setContentView(container);
        int color = context.getResources().getColor(R.color.material_color_gray_200);
        // MULTIPLY tints the bubble and arrow drawables while keeping their shapes; setTint
        // replaces the colour later.
        bubble.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        arrowView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        setTouchInterceptor(this);
		this.eventValue = value;
        container.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setScrollTracking(true);
        anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Anchor getting detached here
                v.removeOnAttachStateChangeListener(this);
                // The override starts the fade and removes the listeners. The fade callback closes
                // the popup only while the anchor still has a window token, so the direct super
                // call closes it at once.
                ToolTip.this.dismiss();
                ToolTip.super.dismiss();
            }
        });

    }

    /**
     *
     * @param size content size
     * @return Point point, or null when the anchor has not been laid out yet
     */
    private Point calculatePosition(Size size) {


		// we need to force the arrow size to measure correctly
		label.measure(0, 0);
		// measure(0, 0) is an UNSPECIFIED spec in both directions, so the label and arrow report
		// their natural sizes.
		arrowView.measure(0, 0);

        FrameLayout.LayoutParams arrowParams =  (FrameLayout.LayoutParams)arrowView.getLayoutParams();
        FrameLayout.LayoutParams bubbleParams =  (FrameLayout.LayoutParams)bubble.getLayoutParams();

		Point point = new Point();
        int[] size_screen = Utils.getScreenSize();
        int centerScreenHeight = size_screen[1]/2;
        int centreScreenWight = size_screen[0]/2;
		int anchorWidth = anchor.getWidth();
		int anchorHeight = anchor.getHeight();
		int[] coords = new int[2];
		anchor.getLocationOnScreen(coords);

        // An anchor with zero size at screen origin is treated as not yet laid out. Returning null
        // makes the callers skip showing, and the flag makes the pre-draw listener try again.
        if (anchorWidth == 0 && anchorHeight == 0 && coords[0] == 0 && coords[1] == 0) {
            needsRepositioning = true;
            return null;
        }

        boolean pastCenter = coords[0]+anchorWidth/2 > centerScreenHeight;
        boolean hittingCenter = coords[0]+anchorWidth/2 == centerScreenHeight;
		boolean isTop = false;
		boolean isBottom = false;
		boolean isLeft = false;
		boolean isRight = false;
        int anchorCenterX = coords[0]+anchorWidth/2;
		// Forced tip position, or automatic placement by default
		int arrowWidth = arrowView.getMeasuredWidth()/2; // going to use this for various calcs.

        int widthForText = label.getMeasuredWidth();
		// room from the arrow's left edge to the screen end, and from the screen start to the arrow's right edge
		int widthToRight = size_screen[1] - (coords[0] + anchorWidth/2 - arrowWidth);
		int widthToLeft = coords[0] + anchorWidth/2 + arrowWidth;
		// Forced cases only set flags and cap the label width to the room on the chosen side. The
		// default case works both out from the anchor's position.
		switch (position) {
			case 0: // above, arrow at left
				isTop = true;
				isLeft = true;
				widthForText = Math.min(widthForText, widthToRight);
				break;
			case 1: // above, arrow at right
				isTop = true;
				isRight = true;
				widthForText = Math.min(widthForText, widthToLeft);
				break;
			case 2: // above, centred
				isTop = true;
				widthForText = Math.min(widthForText, 2 * Math.min(anchorCenterX, size_screen[1] - anchorCenterX));
				break;
			case 3: // below, arrow at left
				isBottom = true;
				isLeft = true;
				widthForText = Math.min(widthForText, widthToRight);
				break;
			case 4: // below, arrow at right
				isBottom = true;
				isRight = true;
				widthForText = Math.min(widthForText, widthToLeft);
				break;
			case 5: // below, centred
				isBottom = true;
				widthForText = Math.min(widthForText, 2 * Math.min(anchorCenterX, size_screen[1] - anchorCenterX));
				break;
			case 6: // beside, left of the anchor
				isRight = true;
				widthForText = Math.min(widthForText, coords[0]);
				break;
			case 7: // beside, right of the anchor
				isLeft = true;
				widthForText = Math.min(widthForText, size_screen[1] - (coords[0] + anchorWidth));
				break;
			default: // automatic placement
			{
				// Example: coords[1] = 1500, anchorHeight = 100, size_screen[0] = 1080. Then 1450
				// > 540, so the tooltip goes above; otherwise it goes below.
				isTop = (coords[1]-anchorHeight/2) > centreScreenWight;
				isBottom = !isTop;
				// Example: anchorCenterX = 800, content width 400, arrowWidth 10. Then 800 - 390 =
				// 410 > 0, so the bubble fits extending left from the anchor and the arrow sits at
				// its right.
				isRight = pastCenter && (anchorCenterX-(size.getWidth()-arrowWidth) > 0);
				isLeft =  !pastCenter && !hittingCenter && ((anchorCenterX+(size.getWidth())-arrowWidth<size_screen[1]));
				// The bubble fits neither way, so the label width is capped to whichever layout
				// leaves the most room: centred, or with the arrow at one side.
				if(!isRight && !isLeft)
				{
					int maxWidth = widthToRight;
					if(pastCenter)
					{
						// Example: widthToRight = 300, anchorWidth = 100, so centred width = (300
						// - 50) * 2 = 500. If widthToLeft = 700, that is larger, so the arrow goes
						// right and 700 becomes the cap.
						maxWidth = (widthToRight - anchorWidth/2) * 2;
						if (widthToLeft > maxWidth) {
							maxWidth = widthToLeft;
							isRight = true;
						}
					}
					else if(!hittingCenter)
					{
						// Mirror of the case above: centred uses twice the room left of the anchor
						// centre, unless widthToRight is larger, in which case the arrow goes
						// left.
						int centredWidth = (widthToLeft - anchorWidth/2) * 2;
						if (widthToRight > centredWidth) {
							isLeft = true;
						} else {
							maxWidth = centredWidth;
						}
					}
					else
					{
						// An anchor exactly at the comparison point gets the whole horizontal
						// limit.
						maxWidth = size_screen[1];
					}
					widthForText = Math.min(widthForText, maxWidth);

				}

			}
		}
		// Defaults for the above placement; the branches below overwrite them.
		int resId = R.drawable.ic_anchor_bottom;
		int dir = Gravity.CENTER_HORIZONTAL;


		// Above: the bubble's bottom margin leaves the gap for the arrow. y puts the popup's
		// bottom edge at the anchor's top, and offsetY lifts it further.
		if (isTop) {
            bubbleParams.setMargins(0, 0, 0, gapSize);
            arrowParams.gravity = Gravity.BOTTOM;
			point.y = coords[1] - size.getHeight() - offsetY;
			resId = R.drawable.ic_anchor_bottom;

		}
        else if (isBottom) {
            // Below: the top margin holds the arrow. y starts at the anchor's bottom edge, and
            // offsetY moves it further down.
            bubbleParams.setMargins(0, gapSize, 0, 0);
            arrowParams.gravity = Gravity.TOP;
			point.y = coords[1] + anchorHeight  + offsetY;
			resId = R.drawable.ic_anchor_top;

		} else {
			// Beside: the arrow is centred vertically and the popup centred on the anchor's
			// middle. dir = NO_GRAVITY marks side placement for the horizontal branches, and resId
			// 0 leaves no arrow until a side picks one.
			arrowParams.gravity = Gravity.CENTER_VERTICAL ;
            arrowParams.topMargin = 0;
			point.y = coords[1] + anchorHeight/2 - size.getHeight()/2 + offsetY;
            arrowParams.setMargins(0, 0, 0, 0);
            dir = Gravity.NO_GRAVITY;
            resId = 0;

		}

		// Arrow at right: x ends the bubble so the arrow lines up under the anchor centre. For
		// side placement, the popup instead ends at the anchor's left edge, moved further left by
		// offsetX.
		if (isRight) {
            arrowParams.gravity |=  Gravity.RIGHT;
            point.x = coords[0] - size.getWidth() + anchorWidth/2 + arrowWidth+ offsetX;
			if (dir == Gravity.NO_GRAVITY) {
                bubbleParams.setMargins(0, 0, gapSize, 0);
				resId = R.drawable.ic_anchor_right;
                point.x = coords[0] - size.getWidth() - offsetX;
			}
		} else if (isLeft) {
            // Arrow at left: x starts the bubble half an arrow left of the anchor centre. For side
            // placement, the popup starts at the anchor's right edge plus offsetX.
            arrowParams.gravity |=  Gravity.LEFT;
            point.x = coords[0] + anchorWidth/2 + offsetX - arrowWidth;
			if (dir == Gravity.NO_GRAVITY) {
                bubbleParams.setMargins(gapSize, 0, 0, 0);
				resId = R.drawable.ic_anchor_left;
                point.x = coords[0] + anchorWidth + offsetX;
			}
		} else {
            // Centred: the popup's middle lines up with the anchor's middle.
            arrowParams.gravity |=  Gravity.CENTER_HORIZONTAL;
            point.x = coords[0] - size.getWidth()/2 + anchorWidth/2 + offsetX;
		}
        // Applying the capped width changes the label's wrapping, so the container must be
        // measured again. buildParams does this with its second pass.
        label.setWidth(widthForText);
        if(dir == Gravity.CENTER_HORIZONTAL) {
            arrowParams.leftMargin = 0;
        }
        else
            arrowView.setPadding(0,0,0,0);
        arrowView.setImageResource(resId);
        arrowView.setLayoutParams(arrowParams);
        bubble.setLayoutParams(bubbleParams);

		return point;
	}

    /**
     * Two passes. The first measures with gapSize added, then lets calculatePosition set the
     * margins, arrow gravity and label width. The second measures the container with those
     * settings, without the extra gap, and computes the final point from that size. Returns null
     * while the anchor has no layout.
     */
    private TooltipParams buildParams() {

        Size n5= measureContent(true);
        calculatePosition(n5);
        n5= measureContent(false);
        Point n = calculatePosition(n5);
        if (n == null) {
            return null;
        }

        return new TooltipParams(n, n5);
    }

    private void showNow() {
        // Skips showing when the anchor is missing, is not attached to a window, or is not
        // visible. Only a log line is written.
        if (this.anchor == null || !ViewCompat.isAttachedToWindow(this.anchor) || !this.anchor.isShown()) {
            Utils.log("ToolTip", "in callShowAtLocation BUT THE TOOLTIP WILL NOT SHOW  parent == null || parent.getWindowToken()==null", 5);
        }
        else {
            TooltipParams n = buildParams();
            if (n!=null) {


                Point point = n.getPoint();
                showAtLocation(this.anchor, Gravity.NO_GRAVITY, point.x, point.y);
            }
        }
    }

    /**
     * The int is passed to setMessage as an Integer, so it is used as a string resource id.
     */
    public static ToolTip create(View anchor, int resId, String value) {
		ToolTip tooltip = new ToolTip(anchor, value);
		tooltip.setMessage(resId);
        return tooltip;
	}

	/**
	 * A String is shown as is. Any other object is cast to Integer and used as a resource id, so
	 * other types throw ClassCastException.
	 */
	private void setMessage(Object resId) {
        if (resId instanceof String)
        {
            label.setText((String) resId);
        }
        else {
            label.setText(((Integer) resId).intValue());
        }

	}

    /**
     * Example: a 200×80 container at position -1 with adjustForArrow gives 200×(80 + gapSize).
     * Positions 6 and 7 add the gap to the width instead. The result also becomes the popup
     * window's size.
     */
    private Size measureContent(boolean adjustForArrow) {
        this.container.measure(0, 0);
        int height, width;
        int arrowSize = 0;

        if (position == 6 || position == 7) {
            if (adjustForArrow) {
                arrowSize = gapSize;
            }

            width = this.container.getMeasuredWidth() + arrowSize;
            height = this.container.getMeasuredHeight();
        } else {
            if (adjustForArrow) {
                arrowSize = gapSize;
            }

            width = this.container.getMeasuredWidth();
            height = this.container.getMeasuredHeight() + arrowSize;
        }

        Size size = new Size(width, height);
        setWidth(size.getWidth());
        setHeight(size.getHeight());
        return size;
    }

    /**
     * Restores full opacity and scale after fadeOut. update() refreshes the window while the
     * animation runs.
     */
    public void fadeIn() {
        faded = false;
		container.animate().withLayer().setDuration(400).alpha(1f).scaleX(1f).scaleY(1f).start();
        update();
    }

    /**
     * Does nothing while the anchor has no layout, when buildParams returns null.
     */
    public void updatePosition() {
        TooltipParams n = buildParams();
        if (n == null) {
            return;
        }
        Point point = n.getPoint();
        Size size2 = n.getSize();
        update(point.x, point.y, size2.getWidth(), size2.getHeight());
	}

    /**
     * true registers a listener that repositions the popup on every scroll in the anchor's tree.
     * false removes the stored listener, if any.
     */
    public void setScrollTracking(boolean isScrollish) {
        if (isScrollish) {
            scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

                @Override
                public void onScrollChanged() {
                    ToolTip.this.updatePosition();
                }
            };
            anchor.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        } else {
            if (anchor != null && scrollListener != null) {
                anchor.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                scrollListener = null;
            }

        }
    }

    /**
     * The fade runs only while the container is shown, and the popup closes when the fade listener
     * reports state 1. The listeners below are removed either way.
     */
    @Override
    public void dismiss() {
        currentTip = null;
        if (container.isShown()) {
            container.animate().withLayer().setListener(new GlideAnimatorListener(new GlideAnimatorListener.AnimState() {
                @Override
                public void onStateChanged(int n) {
                    try {
                        if (n==1 && anchor != null && anchor.getWindowToken()!=null) {
                            ToolTip.super.dismiss();
                        }
                    }
                    catch (Exception e) {
                        Utils.log("ToolTip", "in catch trying to dismiss ToolTip", 5);
                    }
                }
            })).alpha(0f);
        }
        // Listeners are removed whether or not the container is showing.
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setScrollTracking(false);
    }

    /**
     * Makes touches outside the popup reach it, and sets a fully transparent background drawable.
     * Returns this for chaining.
     */
    public ToolTip enableOutsideTouch() {
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        return this;
    }

    /**
     * Receives every touch through setTouchInterceptor. Returning false lets the popup keep its
     * normal handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (dismissOnTouch) dismiss();
                break;
            case MotionEvent.ACTION_UP:
                if (upTouchAction != null) upTouchAction.run();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Hides the popup visually with a short fade and a slight shrink, but keeps it open. fadeIn
     * reverses this.
     */
    public void fadeOut() {

        faded = true;
        container.animate().withLayer().setDuration(100).alpha(0f).scaleX(0.95f).scaleY(0.95f).start();
        update();
    }

    /**
     * A layout pass with a new rotation queues a reposition for the next frame through the
     * pre-draw listener.
     */
    @Override
    public void onGlobalLayout() {
        int screenRotation = Utils.getDisplayRotationDegrees(GlideApplication.appContext);
        if(lastScreenState!=screenRotation)
        {
            needsRepositioning = true;
            anchor.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            lastScreenState = screenRotation;
        }
    }

    public boolean isFaded()
    {
        return faded;
    }

    public ToolTip setShowDelay(int showDelay) {
        this.showDelay = showDelay;
        return this;
    }

    /**
     * Delay in milliseconds on the main handler; zero or less shows at once.
     */
    public void scheduleShow() {
        if (showDelay > 0) {
            GlideApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNow();
                }
            }, showDelay);
        }
        else {
            showNow();
        }
    }

    public ToolTip setTint(int color) {
        bubble.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        arrowView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return this;
    }

    public ToolTip setPosition(int position) {
        this.position = position;
        return this;
    }

    public ToolTip setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        return this;
    }

    /**
     * Refuses to show, with only a log line, if the parent is missing, detached or hidden.
     * Otherwise it shows the popup, fades it in over 400 ms, then schedules the auto-dismiss,
     * records the rotation and logs the display event with the value and label text.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (parent ==null || !ViewCompat.isAttachedToWindow(parent) || !parent.isShown()) {
            Utils.log("ToolTip", "in showAtLocation BUT THE TOOLTIP WILL NOT SHOW  parent == null || parent.getWindowToken()==null", 5);
            return;
        }
        super.showAtLocation(parent, gravity, x, y);
        container.animate().withLayer().setDuration(400).alpha(1f).scaleX(1f).scaleY(1f).setListener(new GlideAnimatorListener(new GlideAnimatorListener.AnimState() {
            @Override
            public void onStateChanged(int n) {
                if(n==1 && autoDismissDelay > 0) {
                    container.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, autoDismissDelay);
                }

            }
        })).setDuration(400).start();
        lastScreenState = Utils.getDisplayRotationDegrees(parent.getContext());
		if (!TextUtils.isEmpty(eventValue)) {
			ArrayMap<String, Object> data = new ArrayMap<String, Object>(1);
			data.put("value", eventValue);
            data.put("copy", label.getText());
			GlideLogger.getInstance().logClientEventWithData(GlideLoggerConsts.client_events
					.CLIENT_EVENTS_120100_TOOLTIP_DISPLAYED.getCode(), -1, data);

		}
		// The previous tip is dismissed only after this one is showing; dismiss clears currentTip,
		// so the assignment comes last.
		if (currentTip != null) {
			currentTip.dismiss();
		}
		currentTip = this;
	}

	public void showWithOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        scheduleShow();
    }

    /**
     * Touch-outside dismissal also sets dismissOnTouch, so a touch-down inside the popup dismisses
     * it too.
     */
    public void showWithOptions(int offsetX, int offsetY, boolean outsideTouchDismiss, long autoDismissDelay) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if (outsideTouchDismiss) {
            enableOutsideTouch();
            dismissOnTouch = true;
        }
        this.autoDismissDelay = autoDismissDelay;

        scheduleShow();
    }

    public void showWithDelay(boolean outsideTouchDismiss, long autoDismissDelay) {
        if (outsideTouchDismiss) {
            enableOutsideTouch();
            dismissOnTouch = true;
        }
        this.autoDismissDelay = autoDismissDelay;
        scheduleShow();
    }

    /**
     * Same as showWithDelay, but also overrides the placement with a position code from 0 to 7, or
     * any other value for automatic.
     */
    public void showAtPosition(boolean outsideTouchDismiss, long autoDismissDelay, int position) {
        if (outsideTouchDismiss) {
            enableOutsideTouch();
            dismissOnTouch = true;
        }
        this.position = position;

        this.autoDismissDelay = autoDismissDelay;
        scheduleShow();
    }

}
