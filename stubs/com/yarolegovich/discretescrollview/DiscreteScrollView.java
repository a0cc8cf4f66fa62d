// Stand-in for com.yarolegovich.discretescrollview.DiscreteScrollView (the library is not served
// here): a horizontal RecyclerView that snaps an item to its centre, keeps that item as the
// current one and tells its listeners about scrolling and about a new current item.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out with a horizontal LinearLayoutManager and a RecyclerView snap helper, with room
 * at the ends from an item decoration, where the library centres items with its own layout
 * manager.
 */
public class DiscreteScrollView extends RecyclerView {

    public interface ScrollListener<T extends ViewHolder> {
        // scrollPosition runs from -1 to 1: the share of the way from the current item to
        // newPosition, positive when moving towards later positions.
        void onScroll(float scrollPosition, int currentPosition, int newPosition,
                      @Nullable T currentHolder, @Nullable T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ScrollListener<ViewHolder>> scrollListeners = new ArrayList<>();
    private final List<OnItemChangedListener<ViewHolder>> itemChangedListeners = new ArrayList<>();
    private SnapHelper snapHelper = new PagerSnapHelper();
    private ScaleTransformer itemTransformer;
    private int currentPosition = NO_POSITION;
    private boolean reportAfterLayout;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Room before the first item and after the last one, so that they too can sit centred.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int position = parent.getChildAdapterPosition(view);
                int width = view.getLayoutParams().width > 0 ? view.getLayoutParams().width : view.getMeasuredWidth();
                int side = width > 0 ? Math.max(0, (parent.getWidth() - width) / 2) : 0;
                outRect.left = position == 0 ? side : 0;
                outRect.right = position == state.getItemCount() - 1 ? side : 0;
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                applyTransformer();
                if (dx != 0) {
                    reportScroll();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    View centre = centreChild();
                    int position = centre == null ? NO_POSITION : getChildAdapterPosition(centre);
                    if (position != NO_POSITION && position != currentPosition) {
                        currentPosition = position;
                        reportCurrentItem();
                    }
                }
            }
        });
        snapHelper.attachToRecyclerView(this);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        currentPosition = adapter != null && adapter.getItemCount() > 0 ? 0 : NO_POSITION;
        reportAfterLayout = true;
    }

    // The snapping keeps RecyclerView's own timing.
    public void setItemTransitionTimeMillis(int millis) {
    }

    /**
     * Takes only a ScaleTransformer, where the library accepts any DiscreteScrollItemTransformer.
     */
    public void setItemTransformer(ScaleTransformer transformer) {
        itemTransformer = transformer;
        applyTransformer();
    }

    // true lets a fling pass over several items; otherwise a fling moves one item.
    public void setSlideOnFling(boolean slideOnFling) {
        snapHelper.attachToRecyclerView(null);
        snapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    public void addScrollListener(ScrollListener<ViewHolder> listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemChangedListener(OnItemChangedListener<ViewHolder> listener) {
        itemChangedListeners.add(listener);
    }

    // The holder laid out at that adapter position, or null when it is not on screen.
    @Nullable
    public ViewHolder getViewHolder(int position) {
        return findViewHolderForAdapterPosition(position);
    }

    // The room around the end items depends on this view's width.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidateItemDecorations();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyTransformer();
        if (reportAfterLayout && currentPosition != NO_POSITION) {
            reportAfterLayout = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportCurrentItem();
                }
            });
        }
    }

    private void reportCurrentItem() {
        ViewHolder holder = getViewHolder(currentPosition);
        for (OnItemChangedListener<ViewHolder> listener : new ArrayList<>(itemChangedListeners)) {
            listener.onCurrentItemChanged(holder, currentPosition);
        }
    }

    private void reportScroll() {
        ViewHolder current = getViewHolder(currentPosition);
        if (current == null || current.itemView.getWidth() == 0) {
            return;
        }
        float offset = (getWidth() / 2f - centreOf(current.itemView)) / current.itemView.getWidth();
        float scrollPosition = Math.max(-1f, Math.min(1f, offset));
        int newPosition = currentPosition;
        if (scrollPosition > 0 && currentPosition < getAdapter().getItemCount() - 1) {
            newPosition = currentPosition + 1;
        } else if (scrollPosition < 0 && currentPosition > 0) {
            newPosition = currentPosition - 1;
        }
        ViewHolder next = getViewHolder(newPosition);
        for (ScrollListener<ViewHolder> listener : new ArrayList<>(scrollListeners)) {
            listener.onScroll(scrollPosition, currentPosition, newPosition, current, next);
        }
    }

    private void applyTransformer() {
        if (itemTransformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() > 0) {
                itemTransformer.transformItem(child, (centreOf(child) - getWidth() / 2f) / child.getWidth());
            }
        }
    }

    @Nullable
    private View centreChild() {
        View closest = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float distance = Math.abs(centreOf(child) - getWidth() / 2f);
            if (distance < best) {
                best = distance;
                closest = child;
            }
        }
        return closest;
    }

    private static float centreOf(View child) {
        return (child.getLeft() + child.getRight()) / 2f;
    }
}
