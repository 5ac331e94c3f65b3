package com.Belrario.dirchihaja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} that adapts its span count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * A weak reference, so this manager never keeps a RecyclerView alive on its own. It is cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value that callers gave to setSpanCount(); the adjusted counts applied here
     * bypass it. Every recalculation starts from it.
     */
    protected int spanCount;

    /**
	 * Just like {@link GridLayoutManager} does.
	 *
	 * @param context
	 *            Current context, will be used to access resources.
	 * @param spanCount
	 *            The initial span count to use.
	 */
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Calculate the span count for the GridLayoutManager to apply.
     *
     * @param initialSpanCount
     *            The currently set span count.
     * @return The span count we think is a better fit.
     */
    protected final int calculateSpanCount(int initialSpanCount)
    {
        // Bind to the RecyclerView passed in onAttachedToWindow()
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null)
        {
            // We don't have access to any RecyclerView, we just give up
            // and return the same span count as the base method.
            return initialSpanCount;
        }

        // Check the width of that RecyclerView, if it's 0, we will
        // add a layout listener and recalculate when the RecyclerView
        // is taking shape.
        if (rv.getWidth() == 0)
        {
            // Adds one listener per call while the width is still 0. Each listener removes itself
            // after its first layout.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(rv));
            return initialSpanCount;
        }

        // Analyse sizes
        int bestSpanCount = initialSpanCount;
        Context context = rv.getContext();

        // Without column adjustment, the initial count is kept unchanged.
        if (DisplayUtils.shouldAdjustColumns(context))
        {
            int size = rv.getWidth();

            // Divide the desired grid width by the number of columns
            // we initially wanted to get the desired column width.
            int spanWidth = DisplayUtils.getGridWidth(context)
                    / initialSpanCount;

            // initialSpanCount must be above 0. Example: grid width 1200 and initial 3 give
            // spanWidth 400. A width of 1800 gives steps 200, 50, 40, then 100, so the loop stops
            // and 5 is chosen.
            int lastStep = Integer.MAX_VALUE;
            int currentStep = Integer.MAX_VALUE;

            // Try at most the initial count + 8 columns.
            for (int i = 0; i < 9; i++)
            {
                int totalSpans = initialSpanCount + i;
                int columnSize = size / totalSpans;

                int step = Math.abs(columnSize - spanWidth);
                // Only a strictly smaller step wins, so on a tie the smaller count is kept. The
                // result is never below initialSpanCount.
                if (step < currentStep)
                {
                    // Getting nearer to ideal size
                    currentStep = step;
                    bestSpanCount = totalSpans;
                } else if (step > lastStep)
                {
                    // We are going even farther from the ideal size, we
                    // have the best initial extras columns
                    break;
                }
                lastStep = step;
            }
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        // Store the reference to the RecyclerView
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Each attach starts from the count callers asked for, so repeated attaches give the same
        // result for the same width.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        // We definitely don't need the reference to a detached RecyclerView anymore
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        // Only callers' counts pass through here; the adjusted counts go to GridLayoutManager
        // directly, so the recorded count stays the one asked for.
        super.setSpanCount(spanCount);

        // Remember the span count for later recalculations.
        this.spanCount = spanCount;
    }

    /**
     * Layout listener for when the RecyclerView has not been laid out yet
     */
    @SuppressWarnings("deprecation")
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // The listener holds a strong reference until the first layout fires.
            RecyclerView rv = recyclerView;

            // Unregister from the notifier events.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Set the right span count
            GridLayoutManager glm = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // This assumes the RecyclerView still uses a GridLayoutManager. Otherwise the cast
            // throws. This manager applies the adjusted count without recording it.
            if (glm == ColumnGridLayoutManager.this)
                ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
            else
                glm.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
