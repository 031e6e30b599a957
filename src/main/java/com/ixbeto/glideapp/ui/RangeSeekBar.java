package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixbeto.glideapp.R;

import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range. The range value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 * 
 * @param <T> The Number type of the range values. One of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 */
public class RangeSeekBar<T extends Number> extends AppCompatImageView {
    // Color of the selected range
    public static final int selectedColor = Color.argb(255, 38, 209, 102);
    private int defaultColor;
    /**
     * Replaced on every ACTION_DOWN, before any thumb is tracked.
     */
    private int activePointerId = 255;

    /**
     * Field initializers run after super(context), so getResources() is already usable here.
     */
    private final Bitmap normalThumb = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
    private final Bitmap pressedThumb = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
    private final float thumbWidth = normalThumb.getWidth();
    private final float halfThumbWidth = 0.5f * thumbWidth;
    private final float halfThumbHeight = 0.5f * normalThumb.getHeight();
    /**
     * The bar is 5% of the thumb width; a 40px thumb gives a 2px bar.
     */
    private final float barHeight = thumbWidth * .05f;
    // we try to align thumb center with end at terminal position
    private final float thumbPadding = halfThumbWidth;

    private final double absoluteMin;
    private final double absoluteMax;
    /**
     * Both stay within 0..1 with normalizedMin <= normalizedMax, kept so by the normalized
     * setters.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener<T> listener;
    private final NumberType numberType;
    private Thumb activeThumb = null;
    private boolean notifyWhileDragging = true;
    private float lastTouchX;
    private RectF barRect = new RectF();
    private int touchSlop;
    private boolean isDragging;


    /**
     * Creates a new RangeSeekBar.
     * @param absoluteMinValue The minimum value of the selectable range.
     * @param absoluteMaxValue The maximum value of the selectable range.
     * @param context The Context
     * @throws IllegalArgumentException Will be thrown if min/max value type is not one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) throws IllegalArgumentException {
		super(context);

        // Initialize the min and max values
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();

        // Initialize the range type depending on the type of the min value
        if (absoluteMinValue instanceof Long) {
            numberType = NumberType.LONG;
        } else if (absoluteMinValue instanceof Double) {
            numberType = NumberType.DOUBLE;
        } else if (absoluteMinValue instanceof Integer) {
            numberType = NumberType.INTEGER;
        } else if (absoluteMinValue instanceof Float) {
            numberType = NumberType.FLOAT;
        } else if (absoluteMinValue instanceof Short) {
            numberType = NumberType.SHORT;
        } else if (absoluteMinValue instanceof Byte) {
            numberType = NumberType.BYTE;
        } else if (absoluteMinValue instanceof BigDecimal) {
            numberType = NumberType.BIG_DECIMAL;
        } else {
            throw new IllegalArgumentException("Number class '" + absoluteMinValue.getClass().getName() + "' is not supported");
        }
        defaultColor = context.getResources().getColor(R.color.seek_bar_deselected);
		setFocusable(true);
		setFocusableInTouchMode(true);
        // A move must exceed this distance before it counts as a drag.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Draws a thumb centered at the given x-coordinate.
     */
    private void drawThumb(final float screenCoord, final boolean pressed, final Canvas canvas) {
        // Bitmaps draw from their top-left corner, so shift by half the size to center the thumb
        // on screenCoord.
        float cx = screenCoord - halfThumbWidth; //place left edge
        float cy = 0.5f * getHeight() - halfThumbHeight;
        canvas.drawBitmap(pressed? pressedThumb: normalThumb, cx, cy, paint);
    }

    /**
     * Decides whether the given x-coordinate touches the thumb at the given normalized position.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @param normalized The normalized value.
     * @return true if the thumb has been touched.
     */
    private boolean isInThumbRange(float touchX, double normalized) {
        // Hit if the touch is within half a thumb width of the thumb center; a 40px thumb at x=100
        // accepts 80..120.
        return Math.abs(touchX - normalizedToScreen(normalized)) <= halfThumbWidth;
    }

    /**
     * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
     * @param normalized The normalized value.
     * @return Number.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(final double normalized) {
        // Linear map with truncation for integral types: min 0, max 10 and normalized 0.25 give
        // 2.5, which INTEGER turns into 2.
        double v = absoluteMin + (absoluteMax - absoluteMin) * normalized;
        switch (numberType) {
        case LONG:          return (T) Long.valueOf((long) v);
        case DOUBLE:        return (T) Double.valueOf(v);
        case INTEGER:       return (T) Integer.valueOf((int) v);
        case FLOAT:         return (T) Float.valueOf((float) v);
        case SHORT:         return (T) Short.valueOf((short) v);
        case BYTE:          return (T) Byte.valueOf((byte) v);
        case BIG_DECIMAL:   return (T) new BigDecimal(v);
        }
        // Reached only if a NumberType constant is added without a case above.
        throw new InstantiationError("can't convert " + numberType + " to a Number object");
    }

    /**
     * Converts a given x-coordinate to a corresponding Normalized.
     *
     * @param screenCoord The x-coordinate in screen space.
     * @return Normalized value.
     */
    private double screenToNormalized(float screenCoord) {
        int width = getWidth();
        // If the width leaves no track between the paddings, every touch maps to 0.
        if (width <= 2 * thumbPadding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            // With width 200 and padding 20, x=20 gives 0, x=100 gives 0.5 and x=180 gives 1;
            // touches outside are clamped.
            double result = (screenCoord - thumbPadding) / (width - 2 * thumbPadding);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw the unselected base of the seekbar
        barRect.set(thumbPadding, (getHeight()-barHeight) * 0.5f, getWidth() - thumbPadding, (getHeight()+barHeight) * 0.5f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(defaultColor);
        paint.setAntiAlias(true);
        canvas.drawRect(barRect, paint);
        // Draw seekbar (green) between Left/Right
        barRect.left = normalizedToScreen(normalizedMin);
        barRect.right = normalizedToScreen(normalizedMax);
        paint.setColor(selectedColor);
        canvas.drawRect(barRect, paint);

        // draw minimum thumb
        drawThumb(normalizedToScreen(normalizedMin), Thumb.MIN.equals(activeThumb), canvas);
        // draw maximum thumb
        drawThumb(normalizedToScreen(normalizedMax), Thumb.MAX.equals(activeThumb), canvas);
    }


    /**
     * Measures a default width of 200 pixels and at most the thumb's height.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width falls back to 200px only when UNSPECIFIED; AT_MOST takes all the width on offer.
        final int desiredWidth = 200;
        final int desiredHeight = normalThumb.getHeight();
        int width = desiredWidth;
        int height = desiredHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        switch(widthMode) {
        case MeasureSpec.UNSPECIFIED:
            width = desiredWidth;
            break;
        case MeasureSpec.AT_MOST:
            width = widthSize;
            break;
        case MeasureSpec.EXACTLY:
            width = widthSize;
            break;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        switch(heightMode) {
        case MeasureSpec.UNSPECIFIED:
            height = desiredHeight;
            break;
        case MeasureSpec.AT_MOST:
            // Height never exceeds the thumb bitmap height, even under EXACTLY.
            height = Math.min(desiredHeight, heightSize);
            break;
        case MeasureSpec.EXACTLY:
            height = Math.min(desiredHeight, heightSize);
            break;
        }
        // MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Expects the Bundle built by onSaveInstanceState; the keys SUPER, MIN and MAX must match
        // there.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no touches.
        if (!isEnabled())
            return false;

        int pointerIndex;
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // could be more than one pointer down, but choose last one
                final int downPointerIndex = event.getPointerCount() - 1;
                lastTouchX = event.getX(downPointerIndex);
                // getting pointer id
                activePointerId = event.getPointerId(downPointerIndex);

                Thumb pressedThumb = null;
                Thumb maxThumb = Thumb.MAX;
                Thumb minThumb = Thumb.MIN;

                boolean minThumbPressed = isInThumbRange(lastTouchX, normalizedMin);
                boolean maxThumbPressed = isInThumbRange(lastTouchX, normalizedMax);
                if (minThumbPressed && maxThumbPressed) {
                    // if both thumbs are pressed (they lie on top of each other), choose the one with more room to drag. this avoids "stalling" the thumbs in a corner, not being able to drag them apart anymore.
                    pressedThumb = (lastTouchX / (float) getWidth()) > 0.5f ? minThumb : maxThumb;
                } else if (minThumbPressed) {
                    pressedThumb = minThumb;
                } else if (maxThumbPressed) {
                    pressedThumb = maxThumb;
                }

                activeThumb = pressedThumb;

                if (null == pressedThumb) {
                    // not on a thumb: leave the event to the default handling
                    return super.onTouchEvent(event);
                }

                setPressed(true);
                invalidate();
                isDragging = true;
                trackTouchEvent(event);
                // Stops a scrolling parent from taking over the gesture while a thumb is dragged.
                if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeThumb != null) {
                    // Until the touch slop is crossed, moves do not move the thumb; crossing it
                    // starts the drag.
                    if (isDragging) {
                        trackTouchEvent(event);
                    } else {
                        final float value = event.getX(event.findPointerIndex(activePointerId));
                        if (Math.abs(value - lastTouchX) > touchSlop) {
                            // Scroll to follow the motion event
                            setPressed(true);
                            invalidate();
                            isDragging = true;
                            trackTouchEvent(event);
                            if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    // Notifies on every move while a thumb is active, even before the slop is
                    // crossed.
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMin), normalizedToValue(normalizedMax), event);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The newest pointer becomes the one that is tracked.
                pointerIndex = event.getPointerCount() - 1;
                lastTouchX = event.getX(pointerIndex);
                activePointerId = event.getPointerId(pointerIndex);
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // This value is the index of the lifted pointer, not its id.
                final int pointerId = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (event.getPointerId(pointerId) == activePointerId) {
					// If the tracked pointer is lifted, tracking moves to the other of the first
					// two pointers.
					int newPointerIndex = pointerId == 0 ? 1 : 0;
					lastTouchX = event.getX(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    trackTouchEvent(event);
                    isDragging = false;
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold => should be interpreted as a tap-seek.
                    isDragging = true;
                    trackTouchEvent(event);
                    isDragging = false;
                }

				// Clears the active thumb so both thumbs draw unpressed; the listener always gets
				// the final values on UP, whatever notifyWhileDragging says.
				activeThumb = null;
                invalidate();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMin), normalizedToValue(normalizedMax), event);
                }
                break;
            // Cancel keeps the values where the drag left them and sends no callback.
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    setPressed(false);
                }
                invalidate();
                break;
        }
        // Every event is consumed while the bar is enabled.
        return true;
    }

    final private void trackTouchEvent(MotionEvent event) {
        // Although named screenCoord, this holds the normalized 0..1 value.
        final double screenCoord = screenToNormalized(event.getX(event.findPointerIndex(activePointerId)));

        if (Thumb.MIN.equals(activeThumb)) {
				setNormalizedMinValue(screenCoord);
		} else if (Thumb.MAX.equals(activeThumb)) {
				setNormalizedMaxValue(screenCoord);
		}

    }

    /**
     * Sets normalized min value to value so that 0 <= normalized min value <= 1.
     *
     * @param value The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) {
        // Clamped to 0..normalizedMax, so the thumbs can meet but never cross; with max 0.6, a
        // value of 0.8 gives 0.6.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized max value <= 1.
     * 
     * @param value The new max normalized value to set.
     */
    public void setNormalizedMaxValue(double value) {
        // Clamped to normalizedMin..1; with min 0.4, a value of 0.2 gives 0.4.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    /**
     * Registers given listener callback to notify about changed selected values.
     *
     * @param listener The listener to notify about changed selected values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Thumb constants (min and max).
     */
    private enum Thumb {
        MIN, MAX
    };

    /**
     * Converts a normalized value into screen space.
     * The value 0.0f corresponds to the screen pixel 'thumbPadding'.
     * The value 1.0f corresponds to the view width minus 'thumbPadding'.
     *
     * @return The converted screen-space x-coordinate.
     */
    private float normalizedToScreen(double normalizedCoord) {
        // Inverse of screenToNormalized: width 200 and padding 20 map 0.5 to x=100.
        return (float) (thumbPadding + normalizedCoord * (getWidth() - 2 * thumbPadding));
    }

    private double valueToNormalized(T value) {
        if (0 == absoluteMax - absoluteMin) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        // Values outside the absolute range give results outside 0..1; the normalized setters
        // clamp them.
        return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    /**
     * Sets the normalized min value to the given Number.
     * This will NOT trigger a callback notification!
     *
     * @param value the new selected min value
     */
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMax - absoluteMin)) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Sets the normalized max value to the given Number. 
     * This will NOT trigger a callback notification
     * 
     * @param value the new selected max value
     */
    public void setSelectedMaxValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMax - absoluteMin)) {
            // Equal bounds put the max at 1, so the whole bar reads as selected.
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Should the widget notify the listener callback while the user is still dragging a thumb? Default is true.
     * @param flag
     */
    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    /**
     * Callback listener interface to notify about changed range values.
     *
     * @param <T> The Number type the RangeSeekBar has been declared with.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, MotionEvent e);
    }

    public interface OnRangeSeekBarUpEvent {
    }

    /**
     * Utility enumeration used to convert between Numbers and doubles.
     */
    enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;
    }

}
