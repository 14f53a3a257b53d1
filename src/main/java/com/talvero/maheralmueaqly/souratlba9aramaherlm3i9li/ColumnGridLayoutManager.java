/*
 * On wide screens, raises the grid's span count so that each column stays about as wide as it
 * would be if the display were split into the base span count. The base count is whatever was last
 * passed to setSpanCount, and it is kept in spanCount. onAttachedToWindow records the RecyclerView
 * and applies the computed count through the superclass setter, so the base is never replaced. If
 * the view has no width yet, a one-shot global layout listener repeats the computation once layout
 * has happened.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Held weakly so the manager does not keep a detached RecyclerView alive; while it is empty,
     * computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Tries currentSpanCount plus 0 to 8 extra spans and keeps the count whose column width is
     * nearest the target, so the result is never below currentSpanCount, which must be at least 1
     * because it is a divisor. Example: display 1200, base 2 gives a target of 600; with a
     * 1800-wide view, 2 spans give 900 (diff 300), 3 give 600 (diff 0), 4 give 450 (diff 150), and
     * 3 is returned.
     */
    protected final int computeSpanCount(int currentSpanCount)
    {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return currentSpanCount;

        // not laid out yet: recompute once the width is known
        if (recyclerView.getWidth() == 0)
        {
            // The current count is kept for now; the listener sets the real one after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return currentSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isWideScreen(context))
        {
            // pick the span count whose column width is closest to the display-based column width
            int recyclerWidth = recyclerView.getWidth();
            int displayWidth = ScreenUtils.getDisplayWidth(context);
            int targetColumnWidth = displayWidth / currentSpanCount;
            int candidateSpanCount;
            int maxExtraSpans = 8;
            int extraSpans = 0;
            int diff;
            int lastDiff = Integer.MAX_VALUE;
            int minDiff = Integer.MAX_VALUE;
            int bestSpanCount = currentSpanCount;
            while (extraSpans < (1 + maxExtraSpans))
            {
                candidateSpanCount = currentSpanCount + extraSpans;
                diff = Math.abs((recyclerWidth / candidateSpanCount) - targetColumnWidth);
                if (diff < minDiff)
                {
                    minDiff = diff;
                    bestSpanCount = candidateSpanCount;
                }
                else if (diff > lastDiff)
                {
                    return bestSpanCount;
                }
                lastDiff = diff;
                extraSpans += 1;
            }
            return bestSpanCount;
        }
        return currentSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Goes through super so the spanCount base stays as the caller set it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Kept because computeSpanCount starts from the span count that the caller set; the
        // computed count is set through super, so it does not raise this base on each attach.
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // The listener removes itself first so it runs only once; the pre-Jelly Bean branch
            // uses the older method name for the same removal.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
