// Stand-in for the Wearable Support Library's WearableListView (android.support.wearable, not served): a vertical RecyclerView list whose item taps go to its ClickListener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WearableListView extends RecyclerView {

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        /**
         * This list never calls onTopEmptyRegionClick, whereas the library calls it for a tap in
         * the empty region above the first item.
         */
        void onTopEmptyRegionClick();
    }

    /**
     * Told when its item view moves to the middle of the list or away from it.
     */
    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private ClickListener clickListener = null;

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RecyclerView.ViewHolder holder = getChildViewHolder(view);
            if (clickListener != null && holder instanceof ViewHolder) {
                clickListener.onClick((ViewHolder) holder);
            }
        }
    };

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A plain LinearLayoutManager, so scrolling does not snap an item to the centre as the
        // library's list does.
        setLayoutManager(new LinearLayoutManager(context));
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(itemClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                view.setOnClickListener(null);
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateCenterProximity();
            }
        });
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCenterProximity();
    }

    /**
     * The child under the list's middle line is the centre one.
     */
    private void updateCenterProximity() {
        // Proximity is only reported from onLayout and onScrolled, always with animate false, and
        // only to children that implement OnCenterProximityListener.
        int middle = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener) {
                boolean centered = child.getTop() <= middle && child.getBottom() > middle;
                if (centered) {
                    ((OnCenterProximityListener) child).onCenterPosition(false);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(false);
                }
            }
        }
    }
}
