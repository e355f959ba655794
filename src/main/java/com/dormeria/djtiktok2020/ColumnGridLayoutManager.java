/*
 * Grid layout manager that fits its column count to the RecyclerView's width so each column stays
 * near a target width, the LayoutUtils reference width divided by the span count given to the
 * constructor. It recomputes the count on each attach, and if the view has no width yet, a
 * one-shot global layout listener repeats the computation after layout. The view is held only
 * through a weak reference, cleared on detach, so a computation while detached leaves the count as
 * given.
 */
package com.dormeria.djtiktok2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Starts as an empty reference so get() returns null before the first attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
        this.initialSpanCount = initialSpanCount;
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The search starts from the initial span count, which the reference width was chosen
        // for, so each attach gives the same result for the same width.
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Picks the span count (from the given one up to eight more) whose column width
     * comes closest to the reference width divided by the given span count.
     */
    protected final int computeSpanCount(int spanCount) {
        // The given count is returned unchanged when no view is attached, when its width is still
        // zero, or when LayoutUtils.shouldAdaptColumns returns false.
        int computedSpanCount = spanCount;
        RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            if (rv.getWidth() == 0) {
                // A zero width means the view has not been laid out; this call returns the given
                // count, and the listener sets the computed one after layout.
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            } else {
                Context context = rv.getContext();
                if (LayoutUtils.shouldAdaptColumns(context)) {
                    int recyclerViewWidth = rv.getWidth();
                    int optimumColumnWidth = LayoutUtils.getReferenceWidth(context) / spanCount;
                    int lastColumnWidthDiff = Integer.MAX_VALUE;
                    int maxSpanCount = spanCount + 9;
                    int maxColumnWidthDiff = Integer.MAX_VALUE;
                    // Candidate widths shrink as the count grows, so once the difference rises
                    // above the previous one the search stops. Example: reference 1080 and count 2
                    // give an optimum of 540; on a 1920-pixel view, 2 columns give 960 (difference
                    // 420), 3 give 640 (100), 4 give 480 (60), 5 give 384 (156, above 60), so the
                    // loop stops with 4.
                    for (int candidateSpanCount = spanCount; candidateSpanCount < maxSpanCount; candidateSpanCount++) {
                        int candidateColumnWidth = recyclerViewWidth / candidateSpanCount;
                        int columnWidthDiff = Math.abs(candidateColumnWidth - optimumColumnWidth);
                        if (columnWidthDiff < lastColumnWidthDiff) {
                            computedSpanCount = candidateSpanCount;
                            lastColumnWidthDiff = columnWidthDiff;
                        } else if (columnWidthDiff > maxColumnWidthDiff) {
                            break;
                        }
                        maxColumnWidthDiff = columnWidthDiff;
                    }
                }
            }
        }
        return computedSpanCount;
    }

    /**
     * One-shot listener that recomputes the span count once the RecyclerView has been laid out and
     * has a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView rv) {
            this.recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView rv = this.recyclerView;
            // It removes itself first so it runs only once; platforms before Jelly Bean offer the
            // method only as removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The cast expects a GridLayoutManager; when the manager is this class, the
            // setSpanCount override also updates spanCount.
            GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(
                    ColumnGridLayoutManager.this.initialSpanCount));
        }
    }

}
