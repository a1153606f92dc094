/*
 * Picks a GridLayoutManager span count whose column width comes closest to a target width from the
 * theme, recomputing it each time the manager is attached to a RecyclerView. The view is held
 * weakly. If it has no width yet, a one-shot global layout listener recomputes after layout and
 * applies the result through the view's layout manager. The spanCount field mirrors every value
 * set, and each recomputation starts from it.
 */
package com.mivorio.dev794332.app1024037;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Vary the span count so that columns are as close as possible to a
 * target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; it starts empty so a calculation
     * before attach returns its input.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spans) {
        super(context, spans);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept so that later recalculations start from the most recently applied count.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference must be set before calculateSpanCount runs, since the calculation reads
        // the view through it.
        recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Once cleared, any later calculation returns its input unchanged.
        recyclerView = new WeakReference<>(null);
    }

    /**
     * The target cell width is the theme's grid width divided by minSpanCount. Counts go up from
     * there while the error gets smaller. For example, width 1080, target 720 and minimum 2 give a
     * target cell of 360. Two columns give 540 (error 180), three give 360 (error 0), and four
     * give 270 (error 90 grows), so the loop stops and returns 3.
     */
    protected final int calculateSpanCount(int minSpanCount) {
        final RecyclerView view = recyclerView.get();
        if (view == null) return minSpanCount;
        // need to wait until view layed-out
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return minSpanCount;
        } else {
            boolean isApplied = false;
            int bestSpanCount = minSpanCount;
            final Context context = view.getContext();
            // With the column grid turned off, the minimum count is returned unchanged.
            if (ThemeUtils.isColumnGridEnabled(context)) {
                final int viewWidth = view.getWidth();
                final int targetSize = ThemeUtils.getGridTargetWidth(context) / minSpanCount;
                int error, lastError = Integer.MAX_VALUE;
                int minError = Integer.MAX_VALUE;
                // try up to 9 span counts, starting at the minimum
                for (int i = 0; i < 9; i++) {
                    int spanCount = minSpanCount + i;
                    int cellWidth = viewWidth / spanCount;
                    error = Math.abs(cellWidth - targetSize);
                    if (error < minError) {
                        bestSpanCount = spanCount;
                        minError = error;
                    } else if (error > lastError) {
                        // error is increasing; assume monotonic and break
                        break;
                    }

                    lastError = error;
                }
                isApplied = true;
            }
            if (!isApplied) {
                bestSpanCount = minSpanCount;
            }
            return bestSpanCount;
        }
    }

    /**
     * Holds a strong reference to the view until it fires, then removes itself so it runs once.
     * The older removeGlobalOnLayoutListener name is used below Jelly Bean.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView hostView;

        public SpanCountUpdater(RecyclerView hostView) {
            this.hostView = hostView;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = hostView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) hostView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
