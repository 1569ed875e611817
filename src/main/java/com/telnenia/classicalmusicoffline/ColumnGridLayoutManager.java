package com.telnenia.classicalmusicoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count is recalculated from the RecyclerView's width whenever it is attached to
 * a window.
 */
public class ColumnGridLayoutManager
        extends GridLayoutManager {

    /**
     * A weak reference so the manager does not keep a detached RecyclerView alive. It is cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context,
                                   int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(final int columnCount) {
        // Picks the number of columns that fits the RecyclerView's
        // width best on wide screens; otherwise keeps the given count

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        } else {
            if (recyclerView.getWidth() == 0) {
                // Not laid out yet: recalculate once layout has happened
                ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
                // The listener removes itself on the first layout pass, so each registration gives
                // exactly one recalculation.
                viewTreeObserver.addOnGlobalLayoutListener(
                        new SpanCountUpdater(recyclerView));
                // In the meantime, return the initial column count
                return columnCount;
            } else {
                Context context = recyclerView.getContext();
                if (DeviceUtils.isWideScreen(context)) {
                    // The desired column width is the screen width divided
                    // by the initial column count; return the column count
                    // that minimizes the absolute difference between it and
                    // the available width divided by a trial column count
                    int availableWidth = recyclerView.getWidth();
                    // columnCount must be above 0 here, or this divides by zero.
                    int desiredColumnWidth = DeviceUtils.getScreenWidth(context) / columnCount;
                    // Start at the initial column count, try at most 9 counts
                    // and stop as soon as the difference grows again
                    int previousDelta = Integer.MAX_VALUE;
                    int bestColumnCount = columnCount;
                    int minimumDelta = Integer.MAX_VALUE;
                    // Trials only go upward, from columnCount to columnCount + 8, so the result is
                    // never fewer columns. Example: screen 1200 and columnCount 3 give a desired
                    // width of 400. With an available width of 1600, 3 columns gives delta 133, 4
                    // gives 0, and 5 gives 80, so the answer is 4.
                    for (int i = 0; i < 9; i++) {
                        int trialColumnCount = (columnCount + i);
                        int delta = Math.abs((availableWidth / trialColumnCount) - desiredColumnWidth);
                        if (delta < minimumDelta) {
                            minimumDelta = delta;
                            bestColumnCount = trialColumnCount;
                        } else if (delta > previousDelta) {
                            return bestColumnCount;
                        }
                        previousDelta = delta;
                    }
                    return bestColumnCount;
                } else {
                    // Otherwise just return the initial column count
                    recyclerView.getWidth();
                    return columnCount;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the first span count, the one given to the constructor, as columnCount, so every
        // calculation starts from the initial column count.
        if (columnCount == 0) {
            columnCount = spanCount;
        }
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists from API 16 onward. Older versions only have the
            // deprecated name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            }
            // The span count is set on whatever layout manager the RecyclerView holds now. If this
            // manager has been detached meanwhile, calculateSpanCount returns columnCount
            // unchanged.
            GridLayoutManager gridLayoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();

            int spanCount = calculateSpanCount(columnCount);
            // Set the calculated span count
            gridLayoutManager.setSpanCount(spanCount);
        }
    }

}
