// Stand-in for the Wearable Support Library's WatchViewStub (android.support.wearable, not served): inflates the layout named by android:layout into itself and tells its listener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int layoutRes = 0;
    private boolean inflated = false;
    private OnLayoutInflatedListener listener = null;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads a single android:layout, while the library's WatchViewStub picks rectLayout or
        // roundLayout according to the screen shape.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout}, defStyle, 0);
        layoutRes = a.getResourceId(0, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflateLayout();
    }

    /**
     * A listener set after the layout is in place hears of it at once.
     */
    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
        if (inflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    private void inflateLayout() {
        if (inflated || layoutRes == 0) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
        inflated = true;
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
